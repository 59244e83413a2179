// Stand-in for the Google Mobile Ads SDK (not rebuilt): only the members the app calls. A request
// fills, a moment later on the main thread, with a plain placeholder ad once MobileAds.initialize
// has run, and fails as the SDK reports a failure before that.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    internal var initialized = false

    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        initialized = true
        listener.onInitializationComplete(InitializationStatus(emptyMap()))
    }

    /** Answers a request on the main thread: onFilled when the SDK is set up, else onFailed. */
    internal fun answer(onFilled: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (initialized) onFilled() else onFailed(LoadAdError(0, "The Mobile Ads SDK is not initialized"))
        }
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

interface MediaContent

/** A banner: once filled it shows a plain placeholder. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var isLoading = false
        private set
    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun loadAd(request: AdRequest) {
        isLoading = true
        MobileAds.answer({
            isLoading = false
            addView(TextView(context).apply {
                text = "Placeholder banner"
                gravity = Gravity.CENTER
                setBackgroundColor(Color.rgb(255, 224, 130))
                setTextColor(Color.BLACK)
            }, LayoutParams(LayoutParams.MATCH_PARENT, ((adSize?.height ?: 50) * resources.displayMetrics.density).toInt()))
        }, { isLoading = false })
    }

    fun destroy() {
        removeAllViews()
    }
}

/** Loads native ads for one ad unit. */
class AdLoader private constructor(
    private val context: Context,
    private val onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener?,
) {
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        MobileAds.answer({
            isLoading = false
            onNativeAdLoaded?.onNativeAdLoaded(NativeAd.placeholder(context))
            adListener?.onAdLoaded()
        }, {
            isLoading = false
            adListener?.onAdFailedToLoad(it)
        })
    }

    class Builder(private val context: Context, private val adUnitId: String) {
        private var onNativeAdLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { onNativeAdLoaded = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun build() = AdLoader(context, onNativeAdLoaded, adListener)
    }
}
