/*
 * Wraps a view as a no-argument callback that clicks it.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.view.View

internal class NativeAdClickDelegate(private val composeView: View) : Function0<Unit> {
	override fun invoke() {
		composeView.performClick()
	}
}
