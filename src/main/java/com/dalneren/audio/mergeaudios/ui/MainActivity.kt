/*
 * Hosts the app's Compose navigation and, after consent is gathered, sets up the AppBrain and
 * MobileAds SDKs when ads may be requested and the user has no ad-free access. onCreate sets the
 * content first, then asks the consent manager to gather consent. Its callback logs any error and,
 * when canRequestAds holds, calls initializeMobileAdsSdk. An atomic flag lets that setup run at
 * most once per activity instance. The ad-free check comes after the flag is set, so an early
 * return there is not retried by later calls.
 */
package com.dalneren.audio.mergeaudios.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.appbrain.AppBrain
import com.google.android.gms.ads.MobileAds
import com.dalneren.audio.mergeaudios.ads.GoogleMobileAdsConsentManager
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.dalneren.audio.mergeaudios.ui.theme.MergeAudiosTheme
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : ComponentActivity() {
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MergeAudiosTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MergeAudiosNav(intent)
                }
            }
        }

        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(applicationContext)
        // The callback still checks canRequestAds after an error, so a consent error alone does
        // not block ad setup.
        googleMobileAdsConsentManager.gatherConsent(this) { consentError ->
            if (consentError != null) {
                Timber.w(consentError.errorCode.toString() + ". " + consentError.message)
            }

            if (googleMobileAdsConsentManager.canRequestAds) {
                initializeMobileAdsSdk()
            }
        }
    }

    private fun initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first call gets past this point even
        // if the consent callback fires more than once.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        val isAccessAdFree = PurchaseManager.isAccessAdFree(applicationContext)
        // Ads are only set up when ad-free access is known to be absent
        if (isAccessAdFree != false) {
            return
        }
        AppBrain.addTestDevice("17DBD865C76FFC7596FD72334560C35E")
        AppBrain.addTestDevice("6FC9895B39EA8FAF6A15D22085BE86D3")
        AppBrain.addTestDevice("89E3E808C24517DFF144CD0CADE07685")
        AppBrain.init(applicationContext)
        // The completion callback only logs each adapter's status, and nothing in this activity
        // waits for it.
        MobileAds.initialize(this) {
            Timber.i("MobileAds initialize == ${it.adapterStatusMap}")
        }
    }
}
