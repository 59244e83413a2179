/*
 * Handles offerwall clicks by only writing an info-level log entry.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.view.View
import timber.log.Timber

internal object OfferwallClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        Timber.i("MainActivity.onClick OFFERWALL")
    }
}
