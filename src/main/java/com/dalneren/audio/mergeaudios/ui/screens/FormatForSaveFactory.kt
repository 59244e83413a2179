/*
 * Creates a fresh Compose state for the chosen save format, holding null until
 * FormatSelectedAction writes a format.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalneren.audio.mergeaudios.data.AudioFormat

private object FormatForSaveFactory : () -> MutableState<AudioFormat?> {
    override fun invoke(): MutableState<AudioFormat?>  {
        return mutableStateOf<AudioFormat?>(null)
    }
}
