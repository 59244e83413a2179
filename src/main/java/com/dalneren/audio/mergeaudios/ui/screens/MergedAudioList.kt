/*
 * Shows the merged audios from the view model in a lazy list, plays them through one ExoPlayer
 * made for this screen, and runs rename, delete and share on them. All rows share the player and a
 * set of remembered states, so only one audio plays at a time and the progress value belongs to
 * whichever audio is loaded. Tapping a row stores it in optionsAudio; picking an option moves it
 * to renameAudio or deleteAudio, or launches the share intent. Each of those nullable states
 * decides which dialog is on screen. After a rename or delete, loadFolders runs again, and a
 * change that Android holds back until the user consents is kept in retry and rerun once the user
 * allows it.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.mergeaudios.MergeAudiosApp
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.ui.components.AppDialog
import com.dalneren.audio.mergeaudios.ui.components.AppEditDialog
import com.dalneren.audio.mergeaudios.ui.components.AudioItem
import com.dalneren.audio.mergeaudios.ui.components.ScreensTopBar
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.dalneren.audio.mergeaudios.utils.CommonUtil
import com.dalneren.audio.mergeaudios.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * My audios: the merged audios. Each can be played; a tap offers to rename, delete (after a
 * confirmation) or share it, and the list is read again after each change.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun MergedAudioListScreen(viewModel: AppViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // The data source factory sits in a state holder because AudioPlayHandler reads it from there
    // each time it builds a media source.
    val mediaDataSourceFactory = remember { mutableStateOf(DefaultDataSource.Factory(context)) }
    // remember keeps this one player across recompositions for as long as the screen is composed.
    val player = remember { ExoPlayer.Builder(context).build() }
    val audioPlaying = remember { mutableStateOf<MediaStoreData?>(null) }
    // A tap on the audio named here reloads it instead of toggling play.
    val errorMediaItem = remember { mutableStateOf<MediaStoreData?>(null) }
    val audioProgress = remember { mutableFloatStateOf(0f) }
    // Each row reads isPlaying, and it is also the key that restarts the progress loop below.
    val isPlaying = remember { mutableStateOf(false) }
    // Each nullable item below drives one dialog: a non-null value shows it and null hides it.
    var optionsAudio by remember { mutableStateOf<MediaStoreData?>(null) }
    var renameAudio by remember { mutableStateOf<MediaStoreData?>(null) }
    // The rename text is cleared each time the rename option is picked, so the dialog opens empty
    // and shows the current name only as a hint.
    var newName by remember { mutableStateOf("") }
    var deleteAudio by remember { mutableStateOf<MediaStoreData?>(null) }

    // Android asks the user before the app changes a file that another app made; the change
    // is tried again once the user allows it.
    var retry by remember { mutableStateOf<(() -> Unit)?>(null) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // The pending change runs again only on RESULT_OK. It is cleared either way, so a refusal
        // drops it.
        if (it.resultCode == android.app.Activity.RESULT_OK) retry?.invoke()
        retry = null
    }
    val shareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Coming back from the share activity calls setConfiguringApp(false) on the app's ad
        // manager, whatever the result.
        MergeAudiosApp.AppOpenAdManager.setConfiguringApp(false)
    }

    // Unit as the key makes loadFolders run once, when the screen first composes, and not again on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadFolders() }
    // The listener is added once. AudioPlayerDisposable, returned as this effect's result, is what
    // runs when the screen leaves composition.
    DisposableEffect(Unit) {
        val listener = AudioPlayerListener(player, context, audioPlaying, errorMediaItem, audioProgress, isPlaying)
        player.addListener(listener)
        AudioPlayerDisposable(player, listener)
    }
    // When isPlaying changes, the previous effect is cancelled along with its child coroutine on
    // Dispatchers.IO, and updateAudioProgress starts again.
    LaunchedEffect(isPlaying.value) {
        launch(Dispatchers.IO) { updateAudioProgress(isPlaying, player, audioProgress) }
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { ScreensTopBar(title = stringResource(R.string.my_audios), onBackClicked = onBack) }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.padding(innerPadding).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Rows are keyed by rowId so each row keeps its identity as items move, and LazyColumn
            // throws if two audios share a rowId. A new AudioPlayHandler is built for each row on
            // every composition, all pointing at the same shared states.
            items(viewModel.compressedAudioList, key = { it.rowId }) { audio ->
                AudioItem(
                    modifier = Modifier.fillMaxWidth(),
                    audio = audio,
                    audioProgress = audioProgress.floatValue,
                    isPlaying = isPlaying.value,
                    playPauseButton = AudioPlayHandler(
                        audio, player, context, audioPlaying, audioProgress, mediaDataSourceFactory, errorMediaItem
                    ),
                    audioPlaying = audioPlaying.value,
                    onAudioItemClick = { optionsAudio = it },
                    selected = false
                )
            }
            // The not-found message waits until loading ends, so an empty list during loading
            // shows nothing.
            if (viewModel.compressedAudioList.isEmpty() && !viewModel.isAudiosLoading) {
                item { AudioNotFoundScreen() }
            }
        }
    }

    // Each option clears optionsAudio, so the menu closes as the next step opens.
    optionsAudio?.let { audio ->
        Dialog(onDismissRequest = { optionsAudio = null }) {
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.background) {
                Column(Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.what_would_you_like_to_do), style = MaterialTheme.typography.titleMedium)
                    OptionButton(R.drawable.round_edit_24, R.string.rename) {
                        newName = ""
                        renameAudio = audio
                        optionsAudio = null
                    }
                    OptionButton(R.drawable.round_delete_24, R.string.delete) {
                        deleteAudio = audio
                        optionsAudio = null
                    }
                    OptionButton(R.drawable.round_share_24, R.string.share) {
                        shareLauncher.launch(CommonUtil.shareFile(context = context, uri = audio.uri))
                        optionsAudio = null
                    }
                }
            }
        }
    }

    // The hint is the file name without its extension, or empty when the audio has no path. A
    // blank or spaces-only name is ignored on confirm, and the dialog still closes.
    renameAudio?.let { audio ->
        AppEditDialog(
            value = newName,
            defaultText = audio.path?.nameWithoutExtension ?: "",
            onValueChange = { newName = it },
            label = stringResource(R.string.rename_audio),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            onDismissRequest = { renameAudio = null },
            onConfirm = {
                val name = newName.trim()
                if (name.isNotEmpty()) {
                    // rename is a lambda so the same steps can be stored and run again after
                    // consent. If Android needs consent, FileUtils.rename hands over an
                    // IntentSender, which is launched as a request. loadFolders runs right after
                    // the call either way.
                    val rename = {
                        FileUtils.rename(context, audio, name) { sender ->
                            permissionLauncher.launch(IntentSenderRequest.Builder(sender).build())
                        }
                        viewModel.loadFolders()
                    }
                    // retry is set before the first attempt, so it is already in place if that
                    // attempt asks for consent.
                    retry = rename
                    rename()
                }
            }
        )
    }

    // Accepting clears deleteAudio first, which closes the dialog before the delete starts.
    deleteAudio?.let { audio ->
        AppDialog(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            onDismiss = { deleteAudio = null },
            onAccept = {
                deleteAudio = null
                val delete = {
                    FileUtils.delete(context, audio, { sender ->
                        permissionLauncher.launch(IntentSenderRequest.Builder(sender).build())
                    }) { deleted ->
                        if (!deleted) Toast.makeText(context, R.string.unable_to_delete_audio, Toast.LENGTH_SHORT).show()
                        // The folders reload after every reported result, whether the audio was
                        // deleted or not; a failure also shows a toast.
                        viewModel.loadFolders()
                    }
                }
                retry = delete
                delete()
            },
            acceptButtonText = stringResource(R.string.delete),
            title = stringResource(R.string.delete_audio),
            message = stringResource(R.string.do_you_really_want_to_delete)
        )
    }
}

/**
 * One full-width row of the options menu: an icon, then its label, both given as resource ids,
 * with the label taking the rest of the width.
 */
@Composable
private fun OptionButton(icon: Int, text: Int, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(painter = painterResource(icon), contentDescription = null)
        Text(stringResource(text), modifier = Modifier.weight(1f).padding(start = 12.dp))
    }
}
