/*
 * Creates a float Compose state for loading progress, starting at 0f, the value
 * MergeCompleteAction resets it to.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf

private object LoadingProgressFactory : () -> MutableFloatState {
    override fun invoke(): MutableFloatState {
        return mutableFloatStateOf(0f)
    }
}
