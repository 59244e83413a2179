/*
 * Creates the loading dialog's visibility state, starting false; MergeCompleteAction sets it back
 * to false when a merge finishes.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object ShowLoadingDialogFactory : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
