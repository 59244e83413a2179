package com.dalneren.audio.mergeaudios.ui

/**
 * Concrete [Destination]s used for this app. The `route` is a constant string.
 */

sealed class Destination(val route: String) {

    /**
     * Route strings must stay distinct, since each one names exactly one navigation screen.
     */
    data object Home : Destination("home")

    data object Merging : Destination("merging")

    data object Merged : Destination("merged")

    data object AudioList : Destination("audio_list")

    data object MergedAudioList : Destination("merged_list")

}
