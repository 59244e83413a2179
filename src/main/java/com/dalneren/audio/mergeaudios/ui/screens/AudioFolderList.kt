/*
 * Shows the view model's audio folders as a scrolling list of rows, each with a cover image and a
 * name. Each row loads its cover in the background from the folder's thumbnail. Tapping a row
 * hands that folder to the view model and then calls onBack.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.dalneren.audio.mergeaudios.R
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.dalneren.audio.mergeaudios.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun AudioFolderListScreen(
    onBack: () -> Unit,
    viewModel: AppViewModel,
    innerPadding: PaddingValues
) {
    val folders = viewModel.audioFolders
    val context = LocalContext.current

    // The inset padding goes on the inner list, not here, so this background also fills the area
    // under the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        LazyColumn(
            modifier = Modifier
                .padding(innerPadding)
                .padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows are built by index with no key, so remembered state belongs to a list position
            // rather than to a folder.
            items(count = folders.size) { index ->
                val folder = folders[index]
                // Starts as null, so each row first draws with the fallback icon until a picture
                // arrives.
                var albumBitmap by remember { mutableStateOf<Bitmap?>(null) }

                // Keyed on the folder: if a different folder lands at this position, the running
                // load is cancelled and a new one starts. The old bitmap stays on screen until the
                // new one replaces it.
                LaunchedEffect(folder) {
                    // The embedded cover is decoded off the main thread
                    launch(Dispatchers.IO) {
                        // first() takes only the first value the flow emits and then stops
                        // collecting.
                        albumBitmap = FileUtils.getEmbeddedPicture(context, folder.thumbnail).first()
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The view model gets the chosen folder before onBack runs, so the
                            // choice is already stored when this list is left.
                            viewModel.loadFolders(folder)
                            onBack()
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While the picture is null the folder icon stands in for the cover.
                    val coverModifier = Modifier.size(48.dp).clip(RoundedCornerShape(10.dp))
                    albumBitmap?.let {
                        Image(bitmap = it.asImageBitmap(), contentDescription = null, modifier = coverModifier)
                    } ?: Image(painter = painterResource(R.drawable.ic_folder), contentDescription = null, modifier = coverModifier)
                    // The 48 dp cover plus this 12 dp gap puts the name 60 dp from the row's
                    // start, or 76 dp from the screen edge after the 16 dp list padding.
                    Spacer(Modifier.size(12.dp))
                    // The folder with no name holds every audio.
                    Text(
                        text = folder.name ?: stringResource(R.string.all_audios),
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
        }
    }
}
