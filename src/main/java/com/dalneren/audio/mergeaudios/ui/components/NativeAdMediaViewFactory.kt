package com.dalneren.audio.mergeaudios.ui.components

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.math.roundToInt

internal class NativeAdMediaViewFactory(private val mediaViewH: Float, private val ad: NativeAd) : Function1<Context, MediaView> {
	override fun invoke(it: Context): MediaView {
		val v = MediaView(it)
		// -1 is MATCH_PARENT width, and the height is rounded to whole pixels, e.g. 120.6 becomes
		// 121.
		v.layoutParams = FrameLayout.LayoutParams(-1, mediaViewH.roundToInt())
		v.setMediaContent(ad.mediaContent)
		return v
	}
}
