// Stand-in for the Google Mobile Ads SDK (not rebuilt): the result of MobileAds.initialize.
package com.google.android.gms.ads.initialization

class InitializationStatus(val adapterStatusMap: Map<String, String>)

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
