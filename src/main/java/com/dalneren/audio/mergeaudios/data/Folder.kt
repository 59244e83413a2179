package com.dalneren.audio.mergeaudios.data

import android.net.Uri

/**
 * A folder of audios. A null name stands for all the audios of the device; thumbnail is the audio
 * whose embedded picture is the folder's cover.
 */
data class Folder(
    val name: String?,
    val path: String?,
    val audios: List<MediaStoreData>,
    val thumbnail: Uri?,
)
