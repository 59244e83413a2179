/*
 * Creates a long Compose state for remaining time, starting at 0L when it is first built.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

private object RemainingTimeFactory : () -> MutableLongState {
    override fun invoke(): MutableLongState {
        return mutableLongStateOf(0L)
    }
}
