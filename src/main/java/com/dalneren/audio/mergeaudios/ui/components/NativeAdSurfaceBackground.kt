/*
 * Draw callback that paints a rounded rectangle in the surface color, then draws the content on
 * top of it.
 */
package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

internal class NativeAdSurfaceBackground(private val surface: Color) : Function1<ContentDrawScope, Unit> {
	override fun invoke(scope: ContentDrawScope) {
		// The 10 dp corner radius is converted to pixels with the scope's density, so the rounding
		// scales with screen density.
		scope.drawRoundRect(color = surface, cornerRadius = CornerRadius(scope.run { 10.dp.toPx() }))
		// Drawing the content after the rectangle keeps it visible; without this call only the
		// background would show.
		scope.drawContent()
	}
}
