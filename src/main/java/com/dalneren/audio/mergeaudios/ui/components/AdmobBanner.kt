/*
 * Shows a fixed-size banner ad in Compose. The AdView is built and its request sent once per ad
 * unit id, a loading loop clears the isLoading flag, and until then a shimmer placeholder is drawn
 * over the view. The view is destroyed when it leaves composition or the id changes.
 */
package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.valentinilk.shimmer.shimmer

/**
 * An AdMob banner, with a shimmering placeholder while it loads. Nothing shows when show is false
 * or the user has ad-free access.
 */
@Composable
fun AdmobBanner(modifier: Modifier = Modifier, adUnitId: String, show: Boolean) {
    val context = LocalContext.current
    // This return comes before every remember, so with show false, or the ad-free flag true or
    // null, no AdView is built and no request goes out.
    if (!show || PurchaseManager.isAccessAdFree(context) != false) return
    val isLoading = remember { mutableStateOf(true) }
    // Keyed on adUnitId: a new id builds and loads a new view, and the DisposableEffect keyed on
    // the old view destroys that one.
    val adView = remember(adUnitId) {
        AdView(context).apply {
            setAdSize(AdSize.BANNER)
            this.adUnitId = adUnitId
            loadAd(AdRequest.Builder().build())
        }
    }
    // isLoading is cleared only by this loop; the placeholder stays until the loop does so.
    LaunchedEffect(adView) { AdmobBannerLoadingLoop(adView, isLoading).loadUntilReady() }
    DisposableEffect(adView) { onDispose { adView.destroy() } }
    Box(modifier, contentAlignment = Alignment.Center) {
        AndroidView(factory = { adView }, modifier = Modifier.fillMaxWidth())
        // The placeholder is 50dp high to match the AdSize.BANNER height and sits over the view
        // inside the centred Box.
        if (isLoading.value) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .shimmer()
                    .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f))
            )
        }
    }
}
