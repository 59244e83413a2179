/*
 * Opens the description dialog by setting its shared visibility flag to true.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState

private class ShowDescriptionAction(
    private val showDescriptionDialog : MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDescriptionDialog.value = true
    }
}
