package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.runtime.MutableState
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.delay

internal class AdmobBannerLoadingLoop(private val adView: AdView, private val isLoading: MutableState<Boolean>) {
	// Polls the banner every 3 seconds until it is no longer loading.
	suspend fun loadUntilReady() {
		// If the state is already false on entry, the loop never polls.
		while (isLoading.value) {
			// After loading ends, one more 3-second delay runs before the loop returns.
			isLoading.value = adView.isLoading
			delay(3000L)
		}
	}
}
