/*
 * Connects to Play Billing as soon as the view model is created. When the connection succeeds, it
 * reads the user's one-time purchases again and fetches the details of the remove-ads product.
 * Purchases from that query and from the store's update callback go through handlePurchases. It
 * keeps only completed, signature-verified remove-ads purchases, publishes them to purchases
 * (which feeds alreadyBought) and acknowledges those not yet acknowledged. The callers then record
 * ad-free access through PurchaseManager. buy goes on only while the connection flag is true, and
 * it suspends until product details exist. The client is ended when the view model is cleared.
 */
package com.dalneren.audio.mergeaudios.ui.viewmodel

import android.app.Activity
import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dalneren.audio.mergeaudios.BuildConfig
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.dalneren.audio.mergeaudios.billing.PurchaseManager.REMOVE_ADS_PRODUCT_ID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * The "remove ads" purchase through Play Billing. Only purchases signed with the app's public key
 * count; they are kept as the user's ad-free access.
 */
class PurchaseViewModel(app: Application) : AndroidViewModel(app), PurchasesUpdatedListener,
    BillingClientStateListener {

    /**
     * The view model is its own purchase listener. Enabling pending one-time purchases lets the
     * store report purchases not yet paid; handlePurchases drops those because their state is not
     * PURCHASED.
     */
    private val billingClient = BillingClient.newBuilder(app)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Null until the store answers, then whether it is connected. */
    val billingConnectionState = MutableStateFlow<Boolean?>(null)
    /**
     * Becomes true after any successful acknowledgement and is never set back to false here, so it
     * changes at most once per view model.
     */
    private val newPurchaseAcknowledged = MutableStateFlow(false)
    /**
     * Replaced whole by each handlePurchases call. An update with no matching verified purchase
     * empties it, and alreadyBought then emits false.
     */
    private val purchases = MutableStateFlow<List<Purchase>>(emptyList())
    /**
     * Stays null until the details query answers OK. An empty details list also leaves it null.
     */
    private val productDetails = MutableStateFlow<ProductDetails?>(null)

    val alreadyBought: Flow<Boolean> = purchases.map { it.isNotEmpty() }
    /**
     * Because nulls are filtered out, a collector such as buy suspends until the details query has
     * stored a product.
     */
    val productsForSaleFlows: Flow<ProductDetails> = productDetails.filterNotNull()

    init {
        // Setup is asynchronous. Both queries start only from onBillingSetupFinished, never here.
        billingClient.startConnection(this)
    }

    /**
     * Exposes the mutable flow under the read-only StateFlow type.
     */
    fun isNewPurchaseAcknowledged(): StateFlow<Boolean> = newPurchaseAcknowledged

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any code other than OK counts as not connected. For example, BILLING_UNAVAILABLE
        // publishes false and skips both queries.
        val connected = billingResult.responseCode == BillingResponseCode.OK
        billingConnectionState.value = connected
        if (!connected) return
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build()
        ) { result, list ->
            if (result.responseCode == BillingResponseCode.OK) {
                // Unlike onPurchasesUpdated, this path can write false: with no verified purchase
                // on record, ad-free access is cleared on every successful connection. A failed
                // query leaves the stored value as it was.
                PurchaseManager.setAccessAdFree(getApplication(), handlePurchases(list).isNotEmpty())
            }
        }
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(REMOVE_ADS_PRODUCT_ID)
            .setProductType(ProductType.INAPP)
            .build()
        // Only the first returned product is kept, since a single product id was asked for.
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        ) { result, details ->
            if (result.responseCode == BillingResponseCode.OK) productDetails.value = details.firstOrNull()
        }
    }

    /**
     * Publishes false so buy returns early afterwards. The account status is reset to Unintialised
     * as it stands.
     */
    override fun onBillingServiceDisconnected() {
        billingConnectionState.value = false
        PurchaseManager.userAccountStatus = PurchaseManager.AccountStatus.Unintialised
    }

    /** Opens the store's purchase of ad-free access, once the store is connected. */
    suspend fun buy(activity: Activity) {
        // Returns silently when the flag is null or false. Otherwise first() may suspend until the
        // product details arrive.
        if (billingConnectionState.value != true) return
        buyRemoveAds(productsForSaleFlows.first(), activity)
    }

    /**
     * The outcome of the purchase screen reaches the view model through onPurchasesUpdated, not
     * through this call.
     */
    fun buyRemoveAds(details: ProductDetails, activity: Activity) {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
        billingClient.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
        )
    }

    /**
     * Cancelled or failed results and a null list change nothing. A successful update can only set
     * ad-free access to true, never to false.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingResponseCode.OK && list != null) {
            if (handlePurchases(list).isNotEmpty()) PurchaseManager.setAccessAdFree(getApplication(), true)
        }
    }

    /**
     * Keeps the verified, completed purchases of ad-free access and acknowledges the new ones.
     */
    private fun handlePurchases(list: List<Purchase>): List<Purchase> {
        // The three checks run in order and && stops at the first failure. A pending or
        // other-product purchase is dropped before its signature is checked.
        val verified = list.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    REMOVE_ADS_PRODUCT_ID in it.products &&
                    isSignatureValid(it.originalJson, it.signature)
        }
        // Published before any acknowledgement answers, so alreadyBought does not wait on
        // acknowledgement.
        purchases.value = verified
        // Only unacknowledged purchases are sent. Each success sets the flag, so two new purchases
        // set it twice to the same value.
        verified.filterNot { it.isAcknowledged }.forEach { purchase ->
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { result ->
                if (result.responseCode == BillingResponseCode.OK) newPurchaseAcknowledged.value = true
            }
        }
        return verified
    }

    /** Whether the store signed the purchase with the key of BuildConfig.BASE64_ENCODED_PUBLIC_KEY. */
    private fun isSignatureValid(signedData: String, signature: String) = try {
        // The public key is decoded again on each call, from the X.509 encoded bytes in
        // BuildConfig.
        val key = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(Base64.decode(BuildConfig.BASE64_ENCODED_PUBLIC_KEY, Base64.DEFAULT))
        )
        // Verifies the store's signature over the UTF-8 bytes of the purchase JSON. verify returns
        // the result instead of throwing on a mismatch.
        Signature.getInstance("SHA1withRSA").run {
            initVerify(key)
            update(signedData.toByteArray())
            verify(Base64.decode(signature, Base64.DEFAULT))
        }
    } catch (e: Exception) {
        // Any failure, such as a signature that is not valid Base64 or a key that does not parse,
        // makes the purchase count as unverified.
        false
    }

    override fun onCleared() {
        // Releases the store connection together with the view model.
        billingClient.endConnection()
    }
}
