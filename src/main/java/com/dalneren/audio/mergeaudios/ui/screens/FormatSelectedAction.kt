/*
 * Writes each selected audio format into the shared save-format state, so Compose code reading it
 * recomposes.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.data.AudioFormat

private class FormatSelectedAction(
    private val formatForSave : MutableState<AudioFormat?>
) : (AudioFormat) -> Unit {
    override fun invoke(it: AudioFormat) {
        formatForSave.value = it
    }
}
