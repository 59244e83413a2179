package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.runtime.MutableState
import com.google.android.gms.ads.AdLoader
import kotlinx.coroutines.delay

internal class AdmobNativeLoadingLoop(private val adLoader: AdLoader, private val isLoading: MutableState<Boolean>) {
	// Polls the loader every 3 seconds until it is no longer loading.
	suspend fun loadUntilReady() {
		while (isLoading.value) {
			isLoading.value = adLoader.isLoading
			delay(3000L)
		}
	}
}
