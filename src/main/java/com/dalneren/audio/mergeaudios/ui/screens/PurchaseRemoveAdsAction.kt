/*
 * Starts the remove-ads purchase on an IO coroutine. It checks the billing connection, waits for
 * the products-for-sale list, and hands that list with the hosting activity to buyRemoveAds.
 * Without a connection, it raises the internet error dialog flag instead.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.ui.viewmodel.PurchaseViewModel
import com.dalneren.audio.mergeaudios.utils.CommonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import timber.log.Timber

internal class PurchaseRemoveAdsAction(
    private val scope: CoroutineScope,
    private val viewModelPurchase: PurchaseViewModel,
    private val context: Context,
    private val showPurchaseErrorInternetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            // Both null and false count as disconnected; only true proceeds.
            if (viewModelPurchase.billingConnectionState.value != true) {
                showPurchaseErrorInternetDialog.value = true
                return@launch
            }
            // Suspends until the flow emits its first value.
            val details = viewModelPurchase.productsForSaleFlows.first()
            Timber.i("productsForSaleFlows: $details")
            viewModelPurchase.buyRemoveAds(details, CommonUtil.findActivity(context))
        }
    }
}
