package com.dalneren.audio.mergeaudios.billing

import android.content.Context

/**
 * The user's purchase of ad-free access, as last learnt from the store and kept on the device.
 */
object PurchaseManager {
    const val REMOVE_ADS_PRODUCT_ID = "remove_ads"
    private const val PREFERENCES_NAME = "purchases"
    private const val KEY_ACCESS_AD_FREE = "access_ad_free"

    enum class AccountStatus { Unintialised, Free, AdFree }

    /** Unintialised until the store has answered. */
    var userAccountStatus = AccountStatus.Unintialised

    fun isAccessAdFree(context: Context): Boolean? =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)?.getBoolean(KEY_ACCESS_AD_FREE, false)

    fun setAccessAdFree(context: Context, adFree: Boolean) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_ACCESS_AD_FREE, adFree).apply()
        userAccountStatus = if (adFree) AccountStatus.AdFree else AccountStatus.Free
    }
}
