/*
 * Shows the selected-audio panel inside an animated visibility block, giving it the shared
 * selection list and the current playback state. Confirming stores the selection in the view model
 * and then calls onChooseAudio. Removing drops an item from the same list that the audio rows
 * toggle.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel

internal class AudioSelectedContent(
    private val selectedAudioList: SnapshotStateList<MediaStoreData>,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val audioProgress: MutableFloatState,
    private val viewModel: AppViewModel,
    private val onChooseAudio: () -> Unit
) {
    @Composable
    operator fun invoke(
        at: AnimatedVisibilityScope
    ) {
        // onClick stores the SnapshotStateList itself, not a copy, in viewModel.selectedAudios, so
        // later edits stay visible there. It is set before onChooseAudio runs, so the callback
        // already sees it.
        AudioSelectedComponent(
            modifier = Modifier.fillMaxWidth(),
            selectedAudios = selectedAudioList,
            audioPlaying = audioPlaying.value,
            audioProgress = audioProgress.floatValue,
            onClick = {
                viewModel.selectedAudios.value = selectedAudioList
                onChooseAudio()
            },
            onRemove = remember(selectedAudioList) {
                {
                    // Removes the first equal entry. An audio that is not in the list leaves it
                    // unchanged.
                    selectedAudioList.remove(it)
                }
            }
        )
    }
}
