/*
 * Builds the view that shows the ad's media from a Context. It spans the parent's full width at a
 * fixed height, then receives the ad's media content.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import kotlin.math.roundToInt

/**
 * mediaViewHeight goes straight into layout params, which take pixels, so it must already be in
 * pixels.
 */
internal class NativeAdMediaViewFactory(private val mediaViewHeight: Float, private val ad: NativeAd) : Function1<Context, MediaView> {
	override fun invoke(context: Context): MediaView {
		val mediaView = MediaView(context)
		// The height is rounded to whole pixels, e.g. 120.6 becomes 121.
		mediaView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, mediaViewHeight.roundToInt())
		// The media content is attached only after the layout params are set, so the view is
		// returned ready to add.
		mediaView.setMediaContent(ad.mediaContent)
		return mediaView
	}
}
