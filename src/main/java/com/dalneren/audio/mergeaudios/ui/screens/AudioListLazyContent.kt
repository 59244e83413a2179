/*
 * Fills a LazyColumn from the current audio list, or, when that list is empty, with a not-found
 * row or loading placeholders chosen by the view model's loading flag. Each row gets the shared
 * playback state (progress, playing item, play flag) and its own AudioPlayHandler built on one
 * shared ExoPlayer. Tapping a row toggles that audio in the shared selection list, which other
 * screens also edit.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.ui.components.AudioItem
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel

internal class AudioListLazyContent(
    private val viewModel: AppViewModel,
    private val newList: State<List<MediaStoreData>>,
    private val selectedAudioList: SnapshotStateList<MediaStoreData>,
    private val audioProgress: MutableFloatState,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val isPlaying: MutableState<Boolean>,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val mediaDataSourceFactory: MutableState<DefaultDataSource.Factory>,
    private val errorMediaItem: MutableState<MediaStoreData?>
): (LazyListScope) -> Unit {
    override operator fun invoke(
        lazyColumn: LazyListScope
    ) {
        if(newList.value.isNotEmpty()) {
            // No key is given, so rows are identified by position. Each row reads newList.value
            // again to get the entry at its index.
            lazyColumn.items(newList.value.size) { index ->
                val audio = newList.value[index]
                // Membership uses MediaStoreData equality with a linear scan of the selection
                // list.
                val selected = selectedAudioList.contains(audio)
                // A new AudioPlayHandler is built on every row composition. All rows pass the same
                // ExoPlayer, data source factory, playing-item holder and error holder to it.
                AudioItem(
                    modifier = Modifier.fillMaxWidth(),
                    audio = audio,
                    audioProgress = audioProgress.floatValue,
                    isPlaying = isPlaying.value,
                    playPauseButton = AudioPlayHandler(
                        audio,
                        exoPlayer,
                        context,
                        audioPlaying,
                        audioProgress,
                        mediaDataSourceFactory,
                        errorMediaItem
                    ),
                    audioPlaying = audioPlaying.value,
                    onAudioItemClick = remember(selectedAudioList) {
                        {
                            // This is a toggle: a second tap removes the audio, so this path adds
                            // each audio at most once. The lambda is remembered per list instance
                            // and reads the list when it is called.
                            if (selectedAudioList.contains(it))
                                selectedAudioList.remove(it)
                            else selectedAudioList.add(it)
                        }
                    },
                    selected = selected
                )
            }
        } else {
            // The list is empty and loading has finished, so a single not-found row is shown.
            if(!viewModel.isAudiosLoading) {
                lazyColumn.item {
                    AudioNotFoundScreen()
                }
            } else {
                // Placeholder rows while the audio list is still loading
                repeat(20) {
                    // Each placeholder is a separate lazy item.
                    lazyColumn.item {
                        AudioNotStartedLoadingScreen()
                    }
                }
            }
        }
    }
}
