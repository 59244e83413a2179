/*
 * Opens the error dialog by setting its shared visibility flag to true.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState

private class ShowErrorAction(
    private val showErrorDialog : MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showErrorDialog.value = true
    }
}
