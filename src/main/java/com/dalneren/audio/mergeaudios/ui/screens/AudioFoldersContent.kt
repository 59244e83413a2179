/*
 * Wraps the folder list screen as a composable block that takes an AnimatedVisibilityScope it does
 * not use, passing through the view model and padding. Going back only writes false to the
 * caller's showFolders flag, and the caller decides what to show next.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalneren.audio.mergeaudios.ui.viewmodel.AppViewModel

/**
 * showFolders is owned by the caller. This class only writes to it and never reads it.
 */
internal class AudioFoldersContent(
    private val showFolders: MutableState<Boolean>,
    private val viewModel: AppViewModel,
    private val innerPadding: PaddingValues
) {
    @Composable
    operator fun invoke(
        at: AnimatedVisibilityScope
    ) {
        // onBack is remembered per showFolders, so it stays the same across recompositions. It
        // only clears the flag.
        AudioFolderListScreen(
            onBack = remember(showFolders) {
                {
                    showFolders.value = false
                }
            },
            viewModel = viewModel,
            innerPadding = innerPadding
        )
    }
}
