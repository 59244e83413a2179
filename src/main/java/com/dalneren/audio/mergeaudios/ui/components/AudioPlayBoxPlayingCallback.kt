/*
 * Declares a no-op callback that takes a playing flag and ignores it.
 */
package com.dalneren.audio.mergeaudios.ui.components

internal val AUDIO_PLAY_BOX_PLAYING_CALLBACK: (isPlaying: Boolean) -> Unit = {}
