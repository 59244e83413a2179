/*
 * Keeps at most one loaded interstitial for the given ad unit and shows it, or a review prompt
 * instead, when a merge ends. Loading starts as soon as the manager is built, and loadInterstitial
 * can be called again to retry. The held ad is dropped after it closes or fails to show, so each
 * show needs a fresh load. The caller's onComplete runs in every branch, either at once or after
 * the ad closes, so the work that follows a merge goes on whether or not an ad appeared.
 */
package com.dalneren.audio.mergeaudios.ads

import android.content.Context
import androidx.annotation.StringRes
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.dalneren.audio.mergeaudios.review.InAppReview
import com.dalneren.audio.mergeaudios.utils.CommonUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import timber.log.Timber

/**
 * Loads an interstitial ad when created, to show it at the end of a merge.
 */
class InterstitialAdManager(private val context: Context, @StringRes private val adUnitResId: Int) {
    /**
     * Null until a load succeeds; cleared again by a failed load, by a dismissed or failed show,
     * and by removeInterstitial.
     */
    private var interstitialAd: InterstitialAd? = null

    init {
        loadInterstitial()
    }

    fun loadInterstitial() {
        // Returns early when an ad is already held, and when the ad-free flag is true or null;
        // only an explicit false sends a request.
        if (interstitialAd != null || PurchaseManager.isAccessAdFree(context) != false) return
        InterstitialAd.load(
            context,
            context.getString(adUnitResId),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                    Timber.w("Interstitial failed to load: ${loadAdError.message}")
                }
            }
        )
    }

    fun removeInterstitial() {
        interstitialAd = null
    }

    /**
     * Asks for the review flow when showReview, else shows the interstitial if one is loaded;
     * onComplete runs in every case, once the ad, if any, is closed.
     */
    fun showInterstitial(showReview: Boolean, onComplete: () -> Unit) {
        val activity = CommonUtil.findActivity(context)
        val ad = interstitialAd
        // The review branch comes before the ad check, so a held ad is neither shown nor cleared
        // and stays for a later call.
        if (showReview) {
            InAppReview(activity).show()
            onComplete()
            return
        }
        if (ad == null) {
            onComplete()
            return
        }
        // Both close paths clear the ad and then call onComplete, so the caller continues after a
        // dismissal and after a failed show alike.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                interstitialAd = null
                onComplete()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                interstitialAd = null
                onComplete()
            }
        }
        ad.show(activity)
    }
}
