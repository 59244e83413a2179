/*
 * Builds the clickable, draggable 48dp tile for one audio in a reorderable list. Tapping marks the
 * audio as the selected media item, a long press starts a drag through the shared
 * ReorderableLazyListState, and the tile's shadow rises while it is dragged. Its content is an
 * ItemDiskIcon built from the same index and playback states.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import org.burnoutcrew.reorderable.ReorderableLazyListState
import org.burnoutcrew.reorderable.detectReorderAfterLongPress

internal class ReorderableAudioItem(
    private val state: ReorderableLazyListState,
    private val audio: MediaStoreData,
    private val selectedMediaItem: MutableState<MediaStoreData?>,
    private val index: Int,
    private val selectedMediaItemIndex: State<Int>,
    private val isPlaying: MutableState<Boolean>,
    private val degrees: State<Float>
) {
    @Composable
    operator fun invoke(scope: BoxScope, isDragging: Boolean) {
        // Elevation animates toward 16dp when a drag starts and back to 0dp when it ends, giving
        // the dragged tile a lifted shadow.
        val elevation by animateDpAsState(if (isDragging) 16.dp else 0.dp, label = "elevation")
        // The click handler replaces selectedMediaItem with this audio, while the long-press
        // modifier feeds drags into the shared reorder state, so tap and drag stay separate
        // gestures.
        Surface(
            onClick = SelectAudioAction(audio, selectedMediaItem),
            modifier = Modifier
                .size(48.dp)
                .detectReorderAfterLongPress(state),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.background,
            shadowElevation = elevation,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(0.5f))
        ) { ItemDiskIcon(audio, index, selectedMediaItemIndex, isPlaying, degrees).invoke() }
    }
}
