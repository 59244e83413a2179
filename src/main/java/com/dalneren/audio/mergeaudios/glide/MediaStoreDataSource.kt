/*
 * Queries the media store's external audio table, newest modification first, turns each row into a
 * MediaStoreData and groups the rows by parent directory into Folder values. The flow is cold and
 * emits one list, so the query runs again for each collector. The first folder has no name and
 * holds every audio; the others follow in the order their first audio appeared in the query.
 */
package com.dalneren.audio.mergeaudios.glide

import android.app.Application
import android.content.ContentUris
import android.provider.MediaStore
import com.dalneren.audio.mergeaudios.data.Folder
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import java.io.File

/**
 * Reads the device's audios from the media store and groups them by folder.
 */
class MediaStoreDataSource(private val app: Application) {

    /**
     * The first folder, with no name, holds every audio; then one folder per parent directory.
     */
    fun loadFolders(): Flow<List<Folder>> = flow {
        // Rows are added in the query's DATE_MODIFIED DESC order, so each folder's list, and its
        // thumbnail taken from its first audio, start with the newest file.
        val audios = mutableListOf<MediaStoreData>()
        // When query returns null, audios stays empty and the flow emits a single all-audios
        // folder with a null thumbnail.
        app.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            PROJECTION,
            null,
            null,
            "${MediaStore.Audio.Media.DATE_MODIFIED} DESC"
        )?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            // DATA can be null for a row; then path and parent are null for that audio.
            val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
            val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
            val dateModifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
            val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val displayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idColumn)
                val path = cursor.getString(pathColumn)?.let { File(it) }
                audios.add(
                    MediaStoreData(
                        rowId = id,
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                        path = path,
                        mimeType = cursor.getString(mimeTypeColumn),
                        dateModified = cursor.getLong(dateModifiedColumn),
                        duration = cursor.getLong(durationColumn),
                        displayName = cursor.getString(displayNameColumn),
                        parent = path?.parentFile
                    )
                )
            }
        }
        // groupBy keeps keys in first-appearance order. Rows from /a, /b, /a give folder a with
        // two audios, then folder b. Audios with no path share the null key and form one folder
        // whose name and path are null.
        val folders = audios.groupBy { it.parent }.map { (parent, folderAudios) ->
            Folder(parent?.name, parent?.absolutePath, folderAudios, folderAudios.first().uri)
        }
        // The all-audios folder goes first with a null name, which Folder treats as all the audios
        // of the device.
        emit(listOf(Folder(null, null, audios, audios.firstOrNull()?.uri)) + folders)
    }

    companion object {
        /**
         * Columns are found by name with getColumnIndexOrThrow, so this order does not matter, but
         * every name read there must appear here or the read throws.
         */
        val PROJECTION = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DISPLAY_NAME,
        )
    }
}
