/*
 * Wraps a back callback so that invoking this object simply calls it.
 */
package com.dalneren.audio.mergeaudios.ui.screens

private class BackAction(private val onBack : () -> Unit) : () -> Unit {
    override fun invoke() {onBack()}
}
