package com.dalneren.audio.mergeaudios.data

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.File

/**
 * One audio row of the media store. Parcelable, so a selection survives in SavedStateHandle and
 * rememberSaveable. duration is in milliseconds; parent is the folder that holds the file.
 */
@Parcelize
data class MediaStoreData(
    val rowId: Long,
    val uri: Uri?,
    val path: File?,
    val mimeType: String?,
    val dateModified: Long = 0,
    val duration: Long,
    val displayName: String?,
    val parent: File? = null,
) : Parcelable
