/*
 * Ends a Compose disposable effect by first detaching the listener from the ExoPlayer and then
 * releasing the player, so no further events reach the listener.
 */
package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class AudioPlayBoxDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: AudioPlayBoxListener,
) :
    DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
