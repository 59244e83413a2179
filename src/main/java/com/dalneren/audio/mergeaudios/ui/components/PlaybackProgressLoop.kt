/*
 * Repeatedly copies the player's current position, in milliseconds, into audioProgress while
 * isPlayingState stays true.
 */
package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runPlaybackProgressLoop(
    isPlayingState: MutableState<Boolean>,
    exoPlayer: ExoPlayer,
    audioProgress: MutableFloatState
) {
    // The condition is checked before each pass, so a false state on entry skips the loop
    // entirely.
    while (
        isPlayingState.value
    ) {
        // Each pass runs the read and write on Dispatchers.Main, then returns to the caller's
        // dispatcher.
        withContext(Dispatchers.Main) {
            audioProgress.floatValue = exoPlayer.currentPosition.toFloat()
        }
    }
}
