/*
 * Each invocation supplies a fresh state holder that starts at null, so the object fits anywhere a
 * no-argument factory of that state is expected.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dalneren.audio.mergeaudios.data.MediaStoreData

object AudioPlayingStateInitializer : () -> MutableState<MediaStoreData?> {
    override fun invoke(): MutableState<MediaStoreData?> {
        return mutableStateOf(null)
    }

}
