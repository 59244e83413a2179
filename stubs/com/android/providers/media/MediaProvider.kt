// Stand-in for the device's media provider (MediaStore). It serves the audio collection
// (content://media/external/audio/media and .../media/<id>) over a real folder, `storage`, that
// stands for the phone's shared storage: the rows are the audio files found under that folder,
// rescanned on each query, plus the rows the app inserts.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.math.roundToLong

class MediaProvider : ContentProvider() {

    companion object {
        /** The folder that stands for the device's shared storage; set before registration. */
        lateinit var storage: File

        private val COLUMNS = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.BUCKET_DISPLAY_NAME,
        )

        private val AUDIO_TYPES = mapOf(
            "mp3" to "audio/mpeg",
            "wav" to "audio/x-wav",
            "m4a" to "audio/mp4",
            "aac" to "audio/aac",
            "flac" to "audio/flac",
            "ogg" to "audio/ogg",
            "opus" to "audio/ogg",
            "ac3" to "audio/ac3",
            "amr" to "audio/amr",
            "wma" to "audio/x-ms-wma",
            "mka" to "audio/x-matroska",
        )

        private val SELECTION = Regex("""\s*(\w+)\s*=\s*\?\s*""")

        private fun audioType(name: String): String? =
            AUDIO_TYPES[name.substringAfterLast('.', "").lowercase()]
    }

    private class Row(var path: String, var displayName: String, var mimeType: String, val dateAdded: Long) {
        var probedVersion = ""
        var duration = 0L
    }

    private val rows = LinkedHashMap<Long, Row>()
    private val idsByPath = HashMap<String, Long>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    private fun idFor(path: String): Long = idsByPath.getOrPut(path) { nextId++ }

    /** Adds a row for every audio file under storage that has none; returns the rows whose file exists. */
    private fun scan(): Map<Long, Row> {
        storage.absoluteFile.walkTopDown().filter { it.isFile }.forEach { file ->
            val mimeType = audioType(file.name) ?: return@forEach
            rows.getOrPut(idFor(file.absolutePath)) {
                Row(file.absolutePath, file.name, mimeType, file.lastModified() / 1000)
            }
        }
        return rows.filterValues { File(it.path).isFile }
    }

    private fun itemId(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    /** Duration in ms, read with ffprobe once per file version (size and modification time). */
    private fun duration(row: Row): Long {
        val file = File(row.path)
        val version = "${file.length()}:${file.lastModified()}"
        if (row.probedVersion != version) {
            row.duration = probe(file)
            row.probedVersion = version
        }
        return row.duration
    }

    private fun probe(file: File): Long = try {
        val process = ProcessBuilder(
            "ffprobe", "-v", "error", "-show_entries", "format=duration",
            "-of", "default=nw=1:nk=1", file.absolutePath
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor()
        output.trim().toDoubleOrNull()?.let { (it * 1000).roundToLong() } ?: 0L
    } catch (e: IOException) {
        0L
    }

    private fun value(id: Long, row: Row, column: String): Any? {
        val file = File(row.path)
        return when (column) {
            MediaStore.Audio.Media._ID -> id
            MediaStore.Audio.Media.DATA -> row.path
            MediaStore.Audio.Media.DISPLAY_NAME -> row.displayName
            MediaStore.Audio.Media.TITLE -> row.displayName.substringBeforeLast('.')
            MediaStore.Audio.Media.MIME_TYPE -> row.mimeType
            MediaStore.Audio.Media.DATE_ADDED -> row.dateAdded
            MediaStore.Audio.Media.DATE_MODIFIED -> file.lastModified() / 1000
            MediaStore.Audio.Media.DURATION -> duration(row)
            MediaStore.Audio.Media.SIZE -> file.length()
            MediaStore.Audio.Media.RELATIVE_PATH -> {
                val relative = file.parentFile!!.relativeTo(storage.absoluteFile).invariantSeparatorsPath
                if (relative.isEmpty()) "" else "$relative/"
            }
            MediaStore.Audio.Media.BUCKET_DISPLAY_NAME -> file.parentFile!!.name
            else -> null
        }
    }

    @Synchronized
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val columns = projection ?: COLUMNS
        var found = scan().entries.toList()
        itemId(uri)?.let { id -> found = found.filter { it.key == id } }
        if (selection != null) {
            // Only a single "column = ?" clause is accepted, matched against the first selection
            // argument, and any other selection throws; the real provider takes any SQL WHERE
            // clause.
            val column = SELECTION.matchEntire(selection)?.groupValues?.get(1)
                ?: throw IllegalArgumentException("Unsupported selection: $selection")
            val arg = selectionArgs!![0]
            found = found.filter { value(it.key, it.value, column)?.toString() == arg }
        }
        if (sortOrder != null) {
            // Only one column is sorted on, ascending unless the second word is DESC; the real
            // provider takes a full SQL ORDER BY.
            val parts = sortOrder.trim().split(Regex("\\s+"))
            val column = parts[0]
            @Suppress("UNCHECKED_CAST")
            found = found.sortedWith(compareBy { value(it.key, it.value, column) as Comparable<Any>? })
            if (parts.getOrNull(1).equals("DESC", ignoreCase = true)) found = found.reversed()
        }
        val cursor = MatrixCursor(columns)
        for ((id, row) in found) {
            cursor.addRow(columns.map { value(id, row, it) })
        }
        return cursor
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val displayName = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        val relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Music/"
        val folder = File(storage.absoluteFile, relativePath)
        folder.mkdirs()
        // A name taken in that folder gives the first free one, "name (1).ext", "name (2).ext", ...
        val base = displayName.substringBeforeLast('.')
        var file = File(folder, displayName)
        var copy = 0
        while (!file.createNewFile()) file = File(folder, "$base (${++copy})${displayName.substring(base.length)}")
        val id = idFor(file.absolutePath)
        rows[id] = Row(
            file.absolutePath,
            file.name,
            values.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: audioType(displayName) ?: "audio/*",
            values.getAsLong(MediaStore.MediaColumns.DATE_ADDED) ?: (System.currentTimeMillis() / 1000),
        )
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = itemId(uri)?.let { rows[it] } ?: throw FileNotFoundException("No media row for $uri")
        return ParcelFileDescriptor.open(File(row.path), ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // The selection is ignored and a collection Uri updates nothing, while the real provider
        // updates every matching row; a new DISPLAY_NAME only changes the stored name, where the
        // real provider renames the file.
        val id = itemId(uri) ?: return 0
        val row = rows[id] ?: return 0
        values?.getAsString(MediaStore.MediaColumns.DATA)?.let { newPath ->
            if (idsByPath[row.path] == id) idsByPath.remove(row.path)
            idsByPath[newPath] = id
            row.path = newPath
            row.displayName = File(newPath).name
        }
        values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)?.let { row.displayName = it }
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // As in update, the selection is ignored and only a single-item Uri deletes anything,
        // unlike the real provider; a row whose file is already gone stays and gives 0.
        val id = itemId(uri) ?: return 0
        val row = rows[id] ?: return 0
        val file = File(row.path)
        if (!file.isFile) return 0
        file.delete()
        rows.remove(id)
        return 1
    }

    @Synchronized
    override fun getType(uri: Uri): String? = itemId(uri)?.let { rows[it] }?.mimeType
}
