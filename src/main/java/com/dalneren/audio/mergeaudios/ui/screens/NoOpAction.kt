/*
 * Supplies a zero-argument callback that does nothing when invoked.
 */
package com.dalneren.audio.mergeaudios.ui.screens

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
