/*
 * Handles a finished merge in a fixed order: it hides the loading dialog, counts one toward the
 * in-app review, and calls loadInterstitial and then removeInterstitial on the ad manager. It then
 * turns the result's Uri into media store data for the view model, zeroes progress and fires
 * onCompressedAudio. The view model therefore holds the new audio before the callback runs.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.ads.InterstitialAdManager
import com.dalneren.audio.mergeaudios.data.Response
import com.dalneren.audio.mergeaudios.review.InAppReview
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel
import com.dalneren.audio.mergeaudios.utils.FileUtils

internal class MergeCompleteAction(
    private val interstitialAdManager: InterstitialAdManager,
    private val inAppReview: InAppReview,
    private val context: Context,
    private val state: Response<Uri>,
    private val viewModel: AppViewModel,
    private val onCompressedAudio: () -> Unit,
    private val showLoadingDialog : MutableState<Boolean>,
    private val loadingProgress : MutableFloatState
) : () -> Unit {
    override fun invoke() {
        interstitialAdManager.loadInterstitial()
        showLoadingDialog.value = false
        inAppReview.setCountingReview(1)
        interstitialAdManager.removeInterstitial()
        // Publishes the merged file's media store entry and resets progress before navigating on
        val uri = (state as Response.Success).data
        val compressedAudio = FileUtils.getMediaStoreDataFromUri(context, uri)
        viewModel.compressedAudio.value= compressedAudio
        loadingProgress.floatValue = 0f
        onCompressedAudio()
    }
}
