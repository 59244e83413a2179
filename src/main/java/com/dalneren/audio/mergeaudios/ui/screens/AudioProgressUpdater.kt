/*
 * Copies the player's position in milliseconds into audioProgress for as long as isPlaying stays
 * true.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateAudioProgress(
    isPlaying: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    audioProgress: MutableFloatState
) {
    while (isPlaying.value) {
        // Each position read and state write runs on Dispatchers.Main, while the loop flag is
        // checked on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            audioProgress.floatValue = exoPlayer.currentPosition.toFloat()
        }
    }
}
