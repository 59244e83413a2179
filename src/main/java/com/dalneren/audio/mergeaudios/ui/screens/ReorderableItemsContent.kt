/*
 * Builds the list entry at one index of audios as a ReorderableItem keyed by that audio. It finds
 * the audio's position in selectedAudios by uri and passes that position both to the reorder state
 * and to ReorderableAudioItem, where it is matched against the selected index.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

internal class ReorderableItemsContent(
    private val audios: List<MediaStoreData>,
    private val selectedAudios: List<MediaStoreData>,
    private val state: ReorderableLazyListState,
    private val selectedMediaItem: MutableState<MediaStoreData?>,
    private val selectedMediaItemIndex: State<Int>,
    private val isPlaying: MutableState<Boolean>,
    private val degrees: State<Float>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val audio = audios[index]
        // Lookup matches by uri, not object identity; e.g. audios [A, B] with selectedAudios [B,
        // A] gives A the position 1. An audio missing from selectedAudios gets -1, and the mapping
        // is rebuilt on every call.
        val positionIndex = selectedAudios.map { it.uri }.indexOf(audio.uri)
        // orientationLocked = false lets the dragged item move along both axes instead of only the
        // list's main axis.
        scope.ReorderableItem(state, audio, index = positionIndex, orientationLocked = false) { isDragging ->
            ReorderableAudioItem(
                state, audio, selectedMediaItem, positionIndex,
                selectedMediaItemIndex, isPlaying, degrees
            )
                .invoke(this@ReorderableItem, isDragging)
        }
    }
}
