/*
 * Small pieces of the audio list screen: a tappable header naming the current folder, a search
 * button, an empty-list message and a loading placeholder. FoldersTitle and SearchAction do not
 * keep their own visibility flags. They change flags the caller holds as MutableState, so the
 * header, the search button and the caller's panels all read and write the same two flags.
 * SearchAction clears the folders flag whenever it sets the search flag.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.valentinilk.shimmer.shimmer

/**
 * The list's title: the folder shown (all audios when none is chosen); a tap opens or closes the
 * folders panel.
 */
@Composable
fun FoldersTitle(showFolders: MutableState<Boolean>, viewModel: AppViewModel) {
    // Each tap flips the shared flag, so the same header both opens and closes the panel.
    Row(
        modifier = Modifier.clickable { showFolders.value = !showFolders.value },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null currentFolder means no folder is chosen and shows the all-audios label.
        Text(
            text = viewModel.currentFolder?.name ?: stringResource(R.string.all_audios),
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.size(4.dp))
        // The chevron turns 180 degrees while the panel is open, following the same flag that the
        // click flips.
        Icon(
            painter = painterResource(R.drawable.ic_double_chevron),
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .rotate(if (showFolders.value) 180f else 0f)
        )
    }
}

/**
 * Opens the search bar, closing the folders panel.
 */
@Composable
fun SearchAction(showSearchBar: MutableState<Boolean>, showFolders: MutableState<Boolean>) {
    // The folders flag is cleared first so the folders panel and the search bar are not open
    // together.
    IconButton(onClick = {
        showFolders.value = false
        showSearchBar.value = true
    }) {
        Icon(imageVector = Icons.Rounded.Search, contentDescription = stringResource(R.string.search_audio))
    }
}

/**
 * Shown when the list is empty; the tertiary colour at 60% alpha keeps the message muted.
 */
@Composable
fun AudioNotFoundScreen() {
    Text(
        text = stringResource(R.string.no_audio_found),
        modifier = Modifier.padding(32.dp),
        style = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.6f))
    )
}

/**
 * A shimmering placeholder row, shown while the audios load.
 */
@Composable
fun AudioNotStartedLoadingScreen() {
    // One tertiary colour at 20% alpha is used for every placeholder shape in the row.
    val placeHolderColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.2f)
    // Applying shimmer() to the whole row animates the square and both bars together as one block.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .shimmer(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 48.dp rounded square at the start of the row.
        Box(Modifier.size(48.dp).background(placeHolderColor, RoundedCornerShape(10.dp)))
        Spacer(Modifier.size(12.dp))
        Column {
            // Two bars, 160.dp and 60.dp wide, imitate a longer line and a shorter line beneath
            // it. The percent-based corner of 100 rounds their ends fully.
            Spacer(Modifier.width(160.dp).height(14.dp).background(placeHolderColor, RoundedCornerShape(100)))
            Spacer(Modifier.size(6.dp))
            Spacer(Modifier.width(60.dp).height(10.dp).background(placeHolderColor, RoundedCornerShape(100)))
        }
    }
}
