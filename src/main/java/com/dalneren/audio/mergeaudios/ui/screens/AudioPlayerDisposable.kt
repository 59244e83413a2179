/*
 * Cleanup returned from a DisposableEffect that detaches the listener and then releases the
 * player, after which the ExoPlayer cannot be used again.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class AudioPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: AudioPlayerListener
): DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
