/*
 * Robolectric tests of the home screen's options and ads, the app-open ad on return, ad-free
 * access through a recorded purchase, and the audio permission flow. HomeTest and
 * AudioPermissionTest get their rules from TestDevice around a compose rule. AdFreeTest puts a
 * step between the two that records ad-free access before the activity launches.
 * openMergingWithAlpha and View.find are shared by these classes.
 */
package com.dalneren.audio.mergeaudios

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.dalneren.audio.mergeaudios.ads.GoogleMobileAdsConsentManager
import com.dalneren.audio.mergeaudios.billing.PurchaseManager
import com.dalneren.audio.mergeaudios.ui.MainActivity
import com.dalneren.audio.mergeaudios.ui.viewmodel.PurchaseViewModel
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val device = TestDevice()
    private val compose = composeRule()

    @get:Rule
    val rules = device.rules(compose)

    private fun waitForText(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startShowsHomeWithItsOptionsAndTheNativeAd() {
        compose.onNodeWithText("SELECT AUDIO").assertIsDisplayed()
        compose.onNodeWithText("MY AUDIOS").assertIsDisplayed()
        compose.onNodeWithText("More options").assertIsDisplayed()
        compose.onNodeWithText("Remove ads").assertIsDisplayed()
        // The native ad counts as shown once a view with id ad_flag is in the activity.
        compose.waitUntil(5000) { compose.activity.findViewById<View>(R.id.ad_flag) != null }
        assertTrue(GoogleMobileAdsConsentManager.getInstance(device.app).canRequestAds)
    }

    @Test
    fun mergingShowsTheBanner() {
        openMergingWithAlpha(compose)
        // Waits until an AdView is in the window and holds exactly one child.
        compose.waitUntil(5000) { compose.activity.window.decorView.find(AdView::class.java)?.childCount == 1 }
    }

    @Test
    fun removeAdsWithNoStoreShowsTheNoConnectionDialog() {
        // The tap is expected to show the no-connection dialog right away, since there is no store
        // connection here.
        compose.onNodeWithText("Remove ads").performClick()
        compose.onNodeWithText("No connection to the store").assertIsDisplayed()
    }

    @Test
    fun appOpenAdShowsOnReturnUnlessTheUserIsInAScreenTheAppOpened() {
        val app = compose.activity.application as MergeAudiosApp
        var shownOnReturn = false
        // Records whether an app-open ad is showing at each process start, that is, at each return
        // to the app.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                shownOnReturn = app.appOpenAdManager.isShowingAd()
            }
        })
        fun leaveAndReturn() {
            compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            // ProcessLifecycleOwner posts its stop with a delay, so the test idles past it.
            // Otherwise the return would not count as a new start.
            TestDevice.idleFor(1000)
            compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        }
        // While the app is marked as configuring, as shareFile does, a return must show no ad.
        // Clearing the mark must let the next return show one.
        MergeAudiosApp.AppOpenAdManager.setConfiguringApp(true)
        leaveAndReturn()
        assertFalse(shownOnReturn)
        MergeAudiosApp.AppOpenAdManager.setConfiguringApp(false)
        leaveAndReturn()
        assertTrue(shownOnReturn)
    }
}

@RunWith(RobolectricTestRunner::class)
class AdFreeTest {
    private val device = TestDevice()
    private val compose = composeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(device).around(object : ExternalResource() {
        // Runs after TestDevice and before the compose rule launches the activity, so the app
        // starts already ad-free.
        override fun before() = PurchaseManager.setAccessAdFree(device.app, true)
    }).around(compose)

    @Test
    fun aPurchaseOnRecordRemovesTheAdsAndTheOptions() {
        compose.onNodeWithText("SELECT AUDIO").assertIsDisplayed()
        compose.onNodeWithText("More options").assertDoesNotExist()
        compose.onNodeWithText("Remove ads").assertDoesNotExist()
        // Gives a native ad time to appear before asserting that none did.
        TestDevice.idleFor(500)
        assertNull(compose.activity.findViewById<View>(R.id.ad_flag))
        openMergingWithAlpha(compose)
        assertNull(compose.activity.window.decorView.find(AdView::class.java))
    }

    @Test
    fun aPurchaseNotSignedWithTheAppKeyIsNotRecorded() {
        // Clears the record first, so only this purchase could set it.
        PurchaseManager.setAccessAdFree(device.app, false)
        // The purchase matches the remove-ads product but carries a signature not made with the
        // app's key.
        val purchase = Purchase(
            """{"orderId":"GPA.1","packageName":"${device.app.packageName}","productId":"remove_ads","purchaseTime":1,""" +
                """"purchaseState":0,"purchaseToken":"token","acknowledged":false}""",
            "c2lnbmF0dXJl"
        )
        // A view model built directly receives an OK update, as after a purchase. The test expects
        // the signature check to reject it.
        PurchaseViewModel(device.app).onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            mutableListOf(purchase)
        )
        assertEquals(false, PurchaseManager.isAccessAdFree(device.app))
    }
}

/**
 * Picks alpha.mp3 from the list and confirms it, then waits for the merging screen.
 */
fun openMergingWithAlpha(compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    compose.onNodeWithText("SELECT AUDIO").performClick()
    compose.waitUntil(5000) { compose.onAllNodesWithText("alpha.mp3").fetchSemanticsNodes().isNotEmpty() }
    compose.onNodeWithText("alpha.mp3").performClick()
    compose.onNodeWithContentDescription("Confirm").performClick()
    compose.waitUntil(5000) { compose.onAllNodesWithText("Merge audios").fetchSemanticsNodes().isNotEmpty() }
}

/**
 * Depth-first search that checks the view itself before its children and returns the first match.
 */
fun <T : View> View.find(type: Class<T>): T? = when {
    type.isInstance(this) -> type.cast(this)
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
    else -> null
}

@RunWith(RobolectricTestRunner::class)
class AudioPermissionTest {
    /**
     * Starts without the audio permission, so every path must first ask for it.
     */
    private val device = TestDevice(permissionGranted = false)
    private val compose = composeRule()

    @get:Rule
    val rules = device.rules(compose)

    /** Answers the system's permission request as Android does. */
    private fun answerPermissionRequest(result: Int) {
        val request = shadowOf(compose.activity).lastRequestedPermission
        // The extras carry the requested names and one result per name, in the form Activity reads
        // when a permission request returns.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))
        // Calls the activity's own dispatch with the request's code, so the registered permission
        // callback runs as after a real dialog.
        ReflectionHelpers.callInstanceMethod<Unit>(
            compose.activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ClassParameter.from(Intent::class.java, answer)
        )
        compose.waitForIdle()
    }

    @Test
    fun repeatedDenialLeadsToTheAppSettingsAndComingBackWithThePermissionGoesOn() {
        compose.onNodeWithText("SELECT AUDIO").performClick()
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        // After a single denial the app asks again instead of offering settings.
        compose.onNodeWithText("Open settings").assertDoesNotExist()
        compose.onNodeWithText("SELECT AUDIO").performClick()
        answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        // The second denial reaches the limit of two in RequestPermissionManager, so the settings
        // offer appears.
        compose.onNodeWithText("Open settings").performClick()

        val settings = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        device.grantAudioPermission()
        // The settings screen answers RESULT_CANCELED, so the app must check the permission again
        // and not rely on the result code.
        shadowOf(compose.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        compose.waitUntil(5000) { compose.onAllNodesWithText("alpha.mp3").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun grantingTheSystemRequestOpensMyAudios() {
        compose.onNodeWithText("MY AUDIOS").performClick()
        device.grantAudioPermission()
        // The grant is given before the answer arrives, so the app's check sees it when it opens
        // My audios.
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        compose.onNodeWithText("My audios").assertIsDisplayed()
    }
}
