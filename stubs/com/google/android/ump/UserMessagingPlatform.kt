// Stand-in for Google's User Messaging Platform (not rebuilt): the consent information updates at
// once, no consent form is required, and ads may be requested from then on.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}

class ConsentInformation internal constructor() {
    private var updated = false

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        updated = true
        onSuccess.onConsentInfoUpdateSuccess()
    }

    /**
     * This becomes true after any update, while the real SDK answers by the user's consent status.
     */
    fun canRequestAds() = updated
}

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class FormError(val errorCode: Int, val message: String)

object ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}
