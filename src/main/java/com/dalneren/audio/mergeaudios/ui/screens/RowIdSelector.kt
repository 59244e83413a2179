/*
 * Key selector that maps each audio to its rowId, for use as a lazy-list item key.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import com.dalneren.audio.mergeaudios.data.MediaStoreData

internal object RowIdSelector : (MediaStoreData) -> Any? {
    override fun invoke(it: MediaStoreData) = it.rowId
}
