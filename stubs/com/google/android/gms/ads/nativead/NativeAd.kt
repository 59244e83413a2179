// Stand-in for the Google Mobile Ads SDK (not rebuilt): a native ad is a plain placeholder.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent

class NativeAd private constructor(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val icon: Image?,
    val mediaContent: MediaContent?,
) {
    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }

    fun destroy() {}

    internal companion object {
        fun placeholder(context: Context) = NativeAd(
            headline = "Placeholder ad",
            body = "Stands in for a native ad",
            callToAction = "Open",
            icon = Image(ColorDrawable(Color.rgb(255, 160, 0))),
            mediaContent = object : MediaContent {},
        )
    }
}

/** Holds a native ad's views; its call-to-action view opens the ad (here, nothing opens). */
class NativeAdView(context: Context) : FrameLayout(context) {
    var callToActionView: View? = null
    var nativeAd: NativeAd? = null
        private set

    fun setNativeAd(ad: NativeAd) {
        nativeAd = ad
    }
}

/** The ad's picture or video: a plain coloured area. */
class MediaView(context: Context) : FrameLayout(context) {
    fun setMediaContent(mediaContent: MediaContent?) {
        setBackgroundColor(if (mediaContent != null) Color.rgb(255, 224, 130) else Color.TRANSPARENT)
    }
}
