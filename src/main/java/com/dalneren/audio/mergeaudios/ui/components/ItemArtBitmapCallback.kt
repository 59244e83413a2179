/*
 * Declares a no-op callback that accepts a Bitmap and does nothing.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.graphics.Bitmap

internal val ITEM_ART_BITMAP_CALLBACK: (bitmap: Bitmap) -> Unit = {}
