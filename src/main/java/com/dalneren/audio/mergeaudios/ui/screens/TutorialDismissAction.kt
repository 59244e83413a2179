/*
 * Dismisses the tutorial by first saving to preferences that it was seen, then hiding it through
 * the shared Compose flag.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.utils.PreferencesManager

private class TutorialDismissAction(
    private val context: Context,
    private val showTutorial : MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        PreferencesManager.setTutorialSeen(context, true)
        showTutorial.value = false
    }
}
