// Stand-in for the AppBrain SDK (not rebuilt): the offerwall card keeps its click listener, and
// no offerwall opens.
package com.appbrain

import android.content.Context
import android.view.View

object AppBrain {
    private val ads = AdService()

    fun addTestDevice(deviceId: String) {}

    fun init(context: Context) {}

    fun getAds() = ads

    class AdService internal constructor() {
        fun setOfferWallClickListener(context: Context, view: View, listener: View.OnClickListener) {
            view.setOnClickListener(listener)
        }
    }
}
