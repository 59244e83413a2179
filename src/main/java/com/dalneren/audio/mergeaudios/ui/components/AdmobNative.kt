/*
 * Loads a native ad per ad unit id and draws it with Compose inside a NativeAdView that also holds
 * a labelled ad flag view. The AdLoader is built once per id and sends its request from a
 * LaunchedEffect; the loaded ad lands in nativeAd, and the recomposition that follows switches
 * from the placeholder to the AndroidView branch. NativeAdContent lays out icon, headline, body,
 * media and a button, and routes the button's click through the view it is given. This composable
 * does not read the ad-free flag itself.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.ui.theme.MergeAudiosTheme
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.valentinilk.shimmer.shimmer
import timber.log.Timber

/**
 * An AdMob native ad drawn with Compose inside a NativeAdView, marked with the ad flag. A
 * shimmering placeholder stands in while it loads; nothing shows when showAd is false.
 */
@Composable
fun AdmobNative(adUnitId: String, modifier: Modifier = Modifier, showAd: Boolean) {
    val context = LocalContext.current
    // nativeAd and isLoading are remembered without a key, so they outlive a change of adUnitId.
    val nativeAd = remember { mutableStateOf<NativeAd?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    // forNativeAd writes each loaded ad into nativeAd; a failed load only logs, and leaves
    // nativeAd null.
    val adLoader = remember(adUnitId) {
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { nativeAd.value = it }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Timber.w("Native ad failed to load: ${error.message}")
                }
            })
            .build()
    }
    // The request goes out even while showAd is false, since that check comes later, so an ad can
    // be ready by the time showAd turns true.
    LaunchedEffect(adLoader) {
        adLoader.loadAd(AdRequest.Builder().build())
        AdmobNativeLoadingLoop(adLoader, isLoading).loadUntilReady()
    }
    // Destroys whichever ad is held when the loader leaves composition or a new id replaces it.
    DisposableEffect(adLoader) { onDispose { nativeAd.value?.destroy() } }

    val ad = nativeAd.value
    // Checked after the effects, so hiding the ad skips drawing but keeps the loader and the
    // loaded ad alive.
    if (!showAd) return
    if (ad == null) {
        // Without an ad the placeholder shows only while isLoading is true; once the loop clears
        // it with no ad, nothing is drawn.
        if (isLoading.value) {
            Box(
                modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .shimmer()
                    .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f), RoundedCornerShape(10.dp))
            )
        }
        return
    }
    // The factory builds the NativeAdView from the ad held at that moment.
    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { viewContext ->
            NativeAdView(viewContext).apply {
                val composeView = ComposeView(viewContext)
                composeView.setContent {
                    MergeAudiosTheme { NativeAdViewContent({ nativeAd, view -> NativeAdContent(nativeAd, view) }, ad, composeView).invoke() }
                }
                addView(composeView)
                addView(TextView(viewContext).apply {
                    // The flag view gets R.id.ad_flag and wraps its text.
                    id = R.id.ad_flag
                    setText(R.string.ad)
                    setBackgroundResource(R.drawable.shape_ad_attribution)
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
                // Registering the ComposeView as callToActionView lets the ads SDK treat taps on
                // the drawn content as ad clicks.
                callToActionView = composeView
                // Called after the child views and callToActionView are in place, so the SDK binds
                // the ad to them.
                setNativeAd(ad)
            }
        }
    )
}

@Composable
private fun NativeAdContent(ad: NativeAd, view: View) {
    // 120dp in pixels for the current density, for example 360 at density 3, handed to the media
    // view factory.
    val mediaHeight = with(LocalDensity.current) { 120.dp.toPx() }
    Column(
        Modifier
            .fillMaxWidth()
            .drawWithContent(NativeAdSurfaceBackground(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.05f)))
            .padding(12.dp)
    ) {
        Row {
            // The icon box and its spacer appear only when the ad has an icon drawable; otherwise
            // the headline starts at the left edge.
            ad.icon?.drawable?.let {
                Box(Modifier.size(40.dp).drawWithContent(NativeAdDrawableOverlay(it)))
                Spacer(Modifier.size(8.dp))
            }
            Column(Modifier.weight(1f)) {
                // A missing headline or body shows as empty text.
                Text(ad.headline ?: "", style = MaterialTheme.typography.titleSmall)
                Text(ad.body ?: "", style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.size(8.dp))
        AndroidView(factory = NativeAdMediaViewFactory(mediaHeight, ad), modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.size(8.dp))
        // The button gets the NativeAdView passed in, which ties its click to that view.
        Button(onClick = NativeAdClickDelegate(view), modifier = Modifier.fillMaxWidth()) {
            NativeAdCallToActionText(ad).invoke(this)
        }
    }
}
