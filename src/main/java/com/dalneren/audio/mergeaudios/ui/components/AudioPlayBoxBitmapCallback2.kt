/*
 * Declares a second no-op callback that takes a Bitmap and ignores it.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.graphics.Bitmap

internal val AUDIO_PLAY_BOX_BITMAP_CALLBACK2: (bitmap: Bitmap) -> Unit = {}
