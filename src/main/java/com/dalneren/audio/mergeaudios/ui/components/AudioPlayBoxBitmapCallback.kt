/*
 * Declares a no-op callback that takes a Bitmap and does nothing.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.graphics.Bitmap

internal val AUDIO_PLAY_BOX_BITMAP_CALLBACK: (bitmap: Bitmap) -> Unit = {}
