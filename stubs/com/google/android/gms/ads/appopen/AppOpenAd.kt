// Stand-in for the Google Mobile Ads SDK (not rebuilt): an app-open ad "shows" and is closed
// straight away.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class AppOpenAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        Handler(Looper.getMainLooper()).post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        /**
         * adUnitId and request are ignored here, while the real SDK loads an ad for that unit.
         */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            MobileAds.answer({ callback.onAdLoaded(AppOpenAd()) }, { callback.onAdFailedToLoad(it) })
        }
    }
}
