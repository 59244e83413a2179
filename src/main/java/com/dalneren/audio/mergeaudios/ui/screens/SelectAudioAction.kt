/*
 * Click handler that makes one audio the selected media item; each invoke overwrites any earlier
 * selection.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.data.MediaStoreData

internal class SelectAudioAction(
    private val audio: MediaStoreData,
    private val selectedMediaItem: MutableState<MediaStoreData?>
) : () -> Unit {
    override fun invoke() {
        // Writing the state notifies every composable reading selectedMediaItem, so they
        // recompose.
        selectedMediaItem.value = audio
    }
}
