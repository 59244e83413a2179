/*
 * Calls the supplied composable content with the ad and the ComposeView that hosts it.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import com.google.android.gms.ads.nativead.NativeAd

internal class NativeAdViewContent(private val adContent: @Composable (NativeAd, View) -> Unit, private val ad: NativeAd, private val contentView: ComposeView) {
	@Composable
	fun invoke() {
		// The content receives the hosting view along with the ad.
		adContent(ad, contentView)
	}
}
