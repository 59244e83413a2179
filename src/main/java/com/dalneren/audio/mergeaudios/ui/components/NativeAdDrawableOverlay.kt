package com.dalneren.audio.mergeaudios.ui.components

import android.graphics.drawable.Drawable
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.nativeCanvas

internal class NativeAdDrawableOverlay(private val drawable: Drawable) : Function1<ContentDrawScope, Unit> {
	// Draws the drawable over the whole area in place of the content.
	override fun invoke(scope: ContentDrawScope) {
		// Bounds are reset on every draw so the drawable follows size changes, and fractional
		// sizes truncate.
		drawable.setBounds(0, 0, scope.size.width.toInt(), scope.size.height.toInt())
		drawable.draw(scope.drawContext.canvas.nativeCanvas)
	}
}
