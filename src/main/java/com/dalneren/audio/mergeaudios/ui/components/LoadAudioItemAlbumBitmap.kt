/*
 * Suspends until FileUtils.getEmbeddedPicture emits its first value for currentAudio's uri, then
 * writes that value into albumBitmap. Because first() is used, an empty flow throws
 * NoSuchElementException.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.utils.FileUtils
import kotlinx.coroutines.flow.first

internal suspend fun loadAudioItemAlbumBitmap(
    context: Context,
    currentAudio: MediaStoreData,
    albumBitmap: MutableState<Bitmap?>
) {
    val bitmap = FileUtils.getEmbeddedPicture(
        context = context,
        uri = currentAudio.uri
    ).first()
    albumBitmap.value = bitmap
}
