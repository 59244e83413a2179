/*
 * Factory that makes a new mutable audio-format state starting at MP3 on each call, usable as a
 * remember initializer.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalneren.audio.mergeaudios.data.AudioFormat

internal object FormatCheckedItemState : () -> MutableState<AudioFormat> {
    override fun invoke() = mutableStateOf(AudioFormat.MP3)
}
