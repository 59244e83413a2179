package com.dalneren.audio.mergeaudios.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.utils.FileUtils
import kotlinx.coroutines.flow.first

internal suspend fun loadItemAlbumBitmap(
    context: Context,
    audio: MediaStoreData?,
    onAlbumBitmap: (bitmap: Bitmap) -> Unit,
    albumBitmap: MutableState<Bitmap?>
) {
    // A null audio passes a null uri; the first emitted bitmap is stored, then passed to
    // onAlbumBitmap when the audio has a picture.
    val bitmap = FileUtils.getEmbeddedPicture(
        context = context,
        uri = audio?.uri
    ).first()
    albumBitmap.value = bitmap
    bitmap?.let(onAlbumBitmap)
}
