package com.dalneren.audio.mergeaudios

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalneren.audio.mergeaudios.ads.GoogleMobileAdsConsentManager
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import timber.log.Timber

/**
 * The application: follows the current activity, so that an app-open ad can show whenever the
 * user comes back to the app.
 */
class MergeAudiosApp : Application(), Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    lateinit var appOpenAdManager: AppOpenAdManager
        private set
    private var currentActivity: Activity? = null

    override fun onCreate() {
        super<Application>.onCreate()
        Timber.plant(Timber.DebugTree())
        appOpenAdManager = AppOpenAdManager(this)
        registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /** The app came to the foreground. */
    override fun onStart(owner: LifecycleOwner) {
        currentActivity?.let { appOpenAdManager.showAdIfAvailable(it) }
    }

    override fun onActivityStarted(activity: Activity) {
        // While an ad shows, its own activity is in front; the app's activity is kept.
        if (!appOpenAdManager.isShowingAd()) currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (currentActivity == activity) currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Loads an app-open ad and shows it when the user returns, unless the user is ad-free, an ad
     * already shows, or the user is in a screen that the app opened (share sheet, settings).
     */
    class AppOpenAdManager(private val app: Application) {
        private var appOpenAd: AppOpenAd? = null
        private var isLoadingAd = false
        private var isShowingAd = false

        fun isShowingAd() = isShowingAd

        private fun loadAd() {
            if (isLoadingAd || appOpenAd != null || !GoogleMobileAdsConsentManager.getInstance(app).canRequestAds) return
            isLoadingAd = true
            AppOpenAd.load(
                app,
                app.getString(R.string.ad_unit_id_start_app),
                AdRequest.Builder().build(),
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        appOpenAd = ad
                        isLoadingAd = false
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        isLoadingAd = false
                        Timber.w("App open ad failed to load: ${loadAdError.message}")
                    }
                }
            )
        }

        fun showAdIfAvailable(activity: Activity) {
            if (isShowingAd || configuringApp || PurchaseManager.isAccessAdFree(activity) != false) return
            val ad = appOpenAd
            if (ad == null) {
                loadAd()
                return
            }
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    appOpenAd = null
                    isShowingAd = false
                    loadAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    appOpenAd = null
                    isShowingAd = false
                    loadAd()
                }
            }
            isShowingAd = true
            ad.show(activity)
        }

        companion object {
            private var configuringApp = false

            /** True while the user is in a screen that the app opened, such as a share sheet. */
            fun setConfiguringApp(configuring: Boolean) {
                configuringApp = configuring
            }
        }
    }
}
