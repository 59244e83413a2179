/*
 * Shows the native ad's call-to-action label as small body text, placed inside a Row through its
 * scope.
 */
package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.google.android.gms.ads.nativead.NativeAd

internal class NativeAdCallToActionText(private val ad: NativeAd) {
	@Composable
	fun invoke(rowScope: RowScope) {
		// When the ad has no call-to-action, the Elvis fallback still renders a Text with an empty
		// label.
		Text(ad.callToAction?:"", style = MaterialTheme.typography.bodySmall)
	}
}
