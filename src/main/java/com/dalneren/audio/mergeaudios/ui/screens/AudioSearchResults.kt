/*
 * A function object that filters the audio list with audioSearch, reading the current query state
 * each time it is called.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.data.MediaStoreData

internal class AudioSearchResults(
    private val audioList: List<MediaStoreData>,
    private val searchQuery: MutableState<String>
): () -> List<MediaStoreData> {
    override operator fun invoke(

    ): List<MediaStoreData> {
        return audioSearch(audioList, searchQuery.value)
    }
}
