/*
 * Wraps Android storage work for audio files: deleting and renaming MediaStore items, creating
 * output entries, reading name, size and MIME type, turning any incoming Uri into a
 * MediaStoreData, and extracting or caching album art. getMediaStoreDataFromUri first normalises a
 * Uri to a MediaStore Uri, either directly, through a document id or through a path lookup, and
 * then reads one row. If no row is found, it copies the content into a cache file and reads the
 * duration with MediaMetadataRetriever. The only shared state is the atomic counter that gives
 * those fallback items negative row ids, plus the fixed album_art.jpeg file in the cache. On
 * Android Q and later, delete and rename hand a RecoverableSecurityException's IntentSender to the
 * caller, who must get the user's consent and call again.
 */
package com.dalneren.audio.mergeaudios.utils

import android.annotation.SuppressLint
import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.smartexception.java.Exceptions
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.glide.MediaStoreDataSource

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import timber.log.Timber

/**
 * A singleton with no per-call state; all methods take the Context or ContentResolver they need.
 */
@Suppress("MemberVisibilityCanBePrivate")
object FileUtils {

    /**
     * Used as the folder under Music in RELATIVE_PATH on Q and later, and as a directory directly
     * under the external storage root below Q.
     */
    const val FOLDER_APP_NAME = "MergedAudiosPro"
    const val AUTHORITY = "com.dalneren.audio.mergeaudios.provider"
    val separator: String = File.separator

    // Ids dos áudios de fora do MediaStore: negativos, que nenhuma linha do MediaStore tem
    private val otherSourcesRowId = AtomicLong()

    /**
     * onDelete receives true only when the item and its Uri are non-null and the resolver reports
     * at least one deleted row. A null item or null Uri gives false without touching the resolver.
     * On Q and later, an item the app may not delete calls onPermissionRequired instead of
     * onDelete.
     */
    fun delete(
        context: Context,
        mediaStoreData: MediaStoreData?,
        onPermissionRequired: (IntentSender) -> Unit = {},
        onDelete: (Boolean) -> Unit
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The short-circuit && keeps a null MediaStoreData or Uri away from
                // ContentResolver.delete.
                val isDeleted =
                    mediaStoreData != null && mediaStoreData.uri != null && context.contentResolver.delete(
                        mediaStoreData.uri, null, null
                    ) >= 1
                Timber.i("Excluído = $isDeleted")
                onDelete(isDeleted)
            } catch (securityException: RecoverableSecurityException) {
                // The sender opens the system consent dialog. Nothing here retries, so after the
                // user accepts, the caller must invoke delete again.
                val intentSender =
                    securityException.userAction.actionIntent.intentSender
                onPermissionRequired(intentSender)
            }
        } else {
            // RecoverableSecurityException is an API 29 class, so no catch is used here; any
            // exception from the resolver reaches the caller.
            val isDeleted =
                mediaStoreData != null && mediaStoreData.uri != null && context.contentResolver.delete(
                    mediaStoreData.uri, null, null
                ) >= 1
            onDelete(isDeleted)
        }
    }

    /**
     * Renames the file on disk first, then writes the new path and name into the MediaStore row,
     * keeping the old extension. For example, path /x/a.mp3 with newName "b" becomes /x/b.mp3.
     * Nothing happens when audio.path is null, and success is not reported through any callback.
     */
    fun rename(
        context: Context,
        audio: MediaStoreData,
        newName: String,
        onPermissionRequired: (IntentSender) -> Unit = {},
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only the resolver update in updateMediaStore can raise this exception, so when it is
            // caught the file on disk has already been renamed.
            try {
                audio.path?.let {
                    val finalPathNew = renameFile(it.absolutePath, "$newName.${it.extension}")
                    // An empty string means the original file was not found or not renamed, so
                    // MediaStore is left untouched.
                    if (finalPathNew.isNotEmpty()) {
                        updateMediaStore(context, audio.uri, finalPathNew, newName)
                    }
                }
            } catch (securityException: RecoverableSecurityException) {
                val intentSender = securityException.userAction.actionIntent.intentSender
                onPermissionRequired(intentSender)
            }
        } else {
            // Same steps as above, without the consent path.
            audio.path?.let {
                val finalPathNew = renameFile(it.absolutePath, "$newName.${it.extension}")
                if (finalPathNew.isNotEmpty()) {
                    updateMediaStore(context, audio.uri, finalPathNew, newName)
                }
            }
        }
    }

    /**
     * O mediastore está falhando quando tentamos atualiza-lo no android 8
     * ou mais antigo (vamos ignorando uma vez que só atualizar o mediastore será
     * importante nos aparelhos mais novos)
     */
    private fun updateMediaStore(
        context: Context,
        uri: Uri?,
        newPath: String,
        newName: String,
    ) {
        // DATA gets the full new path with its extension, while DISPLAY_NAME gets newName without
        // one. The uri must be non-null, because the !! throws otherwise and only
        // UnsupportedOperationException is caught here.
        try {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, newPath)
                put(MediaStore.MediaColumns.DISPLAY_NAME, newName)
            }
            context.contentResolver.update(uri!!, contentValues, null, null)
        } catch (e: UnsupportedOperationException) {
            // The error is logged and swallowed, so rename returns normally even though MediaStore
            // still holds the old path.
            e.printStackTrace()
            Timber.e("Ocorreu um erro ao atualizar o media store, provavelmente é um dispositivo com android antigo")
        }
    }

    /**
     * Returns "" when the old file does not exist, the new name is taken or the rename fails.
     * Otherwise it returns the new absolute path in the same directory.
     */
    private fun renameFile(oldFilePath: String, newFileName: String): String {
        // Crie um objeto File para o arquivo original
        val oldFile = File(oldFilePath)

        // The new file keeps the old parent directory. For example, /sdcard/Music/a.mp3 with
        // "b.mp3" gives /sdcard/Music/b.mp3, or "" if /sdcard/Music/b.mp3 already exists.
        return if (oldFile.exists()) {
            // Obtenha o diretório pai do arquivo original
            val parentDirectory = oldFile.parentFile

            // Crie o caminho completo para o novo nome do arquivo
            val newFilePath = parentDirectory?.absolutePath.plus("/").plus(newFileName)

            // Crie um objeto File para o novo nome
            val newFile = File(newFilePath)

            // Renomeie o arquivo original para o novo nome, sem sobrescrever outro arquivo
            return if (!newFile.exists() && oldFile.renameTo(newFile)) newFile.absolutePath else ""
        } else ""
    }

    /**
     * Inserts a new audio row and returns its Uri, for the caller to write the merged audio into.
     * DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds: a clock at 1234567 ms gives
     * DATE_ADDED 1234 and DATE_TAKEN 1234567.
     */
    fun createOutputAudioFile(context: Context, filename: String, mimeType: String): Uri? {
        val epochUtcSecs = System.currentTimeMillis() / 1000
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.DATE_ADDED, epochUtcSecs)
            put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
        }

        // On Q and later, MediaStore builds the file location from RELATIVE_PATH. Older versions
        // need the directory created here and an absolute DATA path instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_MUSIC + "/$FOLDER_APP_NAME/"
            )
        } else {
            val audiosDir = File(Environment.getExternalStorageDirectory(), FOLDER_APP_NAME)
            if (!audiosDir.exists()) {
                audiosDir.mkdirs()
            }
            values.put(MediaStore.Audio.Media.DATA, "$audiosDir/$filename")
        }

        val insertedUri =
            context.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
        return if (insertedUri == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Uri.fromFile(createOutputAudioFile(filename))
        } else insertedUri
    }

    /**
     * Only ensures the directory exists and builds the File object; the file itself is not
     * created.
     */
    private fun createOutputAudioFile(filename: String): File {
        val audiosDir = File(Environment.getExternalStorageDirectory(), FOLDER_APP_NAME)
        if (!audiosDir.exists()) {
            audiosDir.mkdirs()
        }
        return File(audiosDir, filename)
    }

    /**
     * Computed on every read: "PWMA-" plus date, time and milliseconds. Two reads within the same
     * millisecond give the same name. Locale.US keeps the digits ASCII whatever the device locale
     * is.
     */
    val generateFileName: String
        get() {
            val outFormat = "yyyyMMdd_HHmmss_SSS"
            val nowDate = Date()
            @SuppressLint("SimpleDateFormat")
            val formatter = SimpleDateFormat(outFormat, Locale.US)
            return "PWMA-${formatter.format(nowDate)}"
        }

    /**
     * A null Uri gives null. Without a cursor, the name comes from the Uri path with only the last
     * extension removed, so "my.song.mp3" gives "my.song". With a cursor, DISPLAY_NAME is cut at
     * the first dot, so the same name gives "my". A cursor with no rows gives null.
     */
    fun getName(context: Context, uri: Uri?): String? {
        return if (uri == null)
            null
        else {
            val queryCursor = context.contentResolver.query(uri, null, null, null, null)
            if (queryCursor == null)
                uri.path?.let { File(it).nameWithoutExtension }
            else
                queryCursor.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
                    if (cursor.moveToFirst()) {
                        var originalName = cursor.getString(nameIndex)
                        if (originalName.contains("."))
                            originalName = originalName.substring(0, originalName.indexOf("."))
                        originalName
                    } else null
                }
        }
    }

    /**
     * Reads the SIZE column of the first row. It returns 0 when the query gives no cursor or no
     * rows.
     */
    fun getFileSize(context: Context, uri: Uri): Long {
        val cursor = context.contentResolver.query(uri, null, null, null, null)
        return if (cursor != null) {
            cursor.use {
                val columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE)
                if (cursor.moveToFirst()) {
                    cursor.getLong(columnIndex)
                } else {
                    0
                }
            }
        } else {
            0
        }
    }

    /**
     * Get Mime Type from Uri
     * @param uri { @link Uri }
     * @return mime type
     */
    fun getMimeType(context: Context, uri: Uri?): String? {
        // A null Uri returns null through the early return inside the argument. When the resolver
        // knows no type, the extension is taken from the Uri string and lowercased: ".../Song.MP3"
        // gives "mp3", which maps to "audio/mpeg".
        return context.contentResolver.getType(uri ?: return null) ?: let {
            val extension: String? = MimeTypeMap.getFileExtensionFromUrl("$uri")
            if (extension.isNullOrEmpty()) null
            else MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase())
        }
    }

    /**
     * Asks the media scanner to index this path so it shows up in MediaStore. With a null MIME
     * type the scanner infers it, and the completion callback ignores its result.
     */
    fun notifyGallery(context: Context, file: File) {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null) { _, _ -> }
    }

    /**
     * Only logs the row's fields under the AudioInfo tag and returns nothing. Nothing is logged
     * when the query gives no cursor or no rows.
     */
    fun getAudioInfo(contentResolver: ContentResolver, audioUri: Uri) {
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TITLE
        )

        contentResolver.query(audioUri, projection, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                val dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
                val mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE)
                val dateColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED)
                val durationColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
                val titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)

                val id = cursor.getLong(idColumn)
                val path = cursor.getString(dataColumn)
                val mimeType = cursor.getString(mimeTypeColumn)
                val dateModified = cursor.getLong(dateColumn)
                val duration = cursor.getLong(durationColumn)
                val title = cursor.getString(titleColumn)

                // Se você quiser exibir as informações
                Timber.tag("AudioInfo").d("ID: $id")
                Timber.tag("AudioInfo").d("Caminho: $path")
                Timber.tag("AudioInfo").d("MimeType: $mimeType")
                Timber.tag("AudioInfo").d("Date Modified: $dateModified")
                Timber.tag("AudioInfo").d("Duração: $duration")
                Timber.tag("AudioInfo").d("Nome: $title")
            }
        }
    }

    /**
     * Tries three ways to reach a MediaStore Uri: the Uri itself, a document id, or an exact DATA
     * path match. A null result from these, or a query with no rows, switches to the copy-to-cache
     * fallback. A query that returns no cursor gives null without trying the fallback.
     */
    fun getMediaStoreDataFromUri(context: Context, uri: Uri): MediaStoreData? {
        val mediaStoreUri: Uri? = if (isMediaStoreUri(uri)) {
            uri
        } else if (DocumentsContract.isDocumentUri(context, uri)) {
            // Converter URI de documento em URI do MediaStore
            convertDocumentUriToMediaStoreUri(context, uri)
        } else {
            //É um caminho direto ao arquivo
            convertToMediaStoreUri(context, uri)
        }
        // Verifica se a URI é válida
        return if (mediaStoreUri != null) {
            // The shared PROJECTION must contain every column read below, because
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing one.
            val cursor = context.contentResolver.query(
                mediaStoreUri, MediaStoreDataSource.PROJECTION, null, null, null
            )
            cursor?.use {
                // Obtenha os índices das colunas
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val dateModifiedColumn =
                    it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                val mimeTypeColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
                val displayNameColumn =
                    it.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val durationColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val pathColumn = it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)

                // Mover para o primeiro resultado
                if (it.moveToFirst()) {
                    // Obtenha os valores das colunas
                    val id = it.getLong(idColumn)
                    val mimeType = it.getString(mimeTypeColumn)
                    val dateModified = it.getLong(dateModifiedColumn)
                    val name = it.getString(displayNameColumn)
                    val duration = it.getLong(durationColumn)
                    val audioPath = it.getString(pathColumn)
                    // For DATA /m/Music/a.mp3, path becomes File(/m/Music/a.mp3) and albumPath
                    // becomes File(/m/Music). A null DATA leaves both null.
                    val parentDir = audioPath?.let { filePath -> File(filePath).parent }
                    val path = audioPath?.let { filePath -> File(filePath) }
                    val albumPath = parentDir?.let { dirPath -> File(dirPath) }

                    // The caller's original Uri is stored, not the resolved MediaStore Uri.
                    MediaStoreData(
                        id, uri, path, mimeType, dateModified, duration, name, albumPath
                    )
                } else getMediaDataFromOtherSources(context, uri)
            }
        } else {
            getMediaDataFromOtherSources(context, uri)
        }
    }

    /**
     * Copies the whole content into a cache file so MediaMetadataRetriever can read it by path.
     * The returned item points at that copy, not at the source.
     */
    private fun getMediaDataFromOtherSources(
        context: Context, uri: Uri
    ): MediaStoreData? {
        val mimeType = context.contentResolver.getType(uri) ?: ""
        // Drops any parameters after a semicolon, so "audio/mpeg; x=y" gives "audio/mpeg". An
        // unknown type becomes "" and gives no extension from the map.
        val simpleMimeType = mimeType.split(";")[0]
        // The extension is taken from the string FFmpegKit returns for this Uri in read mode, then
        // from the MIME type, and is otherwise left empty.
        val extension = FFmpegKitConfig.getSafParameter(context, uri, "r")?.let {
            File(it).extension
        } ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(simpleMimeType) ?: ""
        // A null suffix makes createTempFile use ".tmp". The prefix always gets a random part, so
        // repeated calls do not collide.
        val tempFile = if (extension.isNotEmpty()) {
            File.createTempFile("temp_media_file", ".${extension}", context.cacheDir)
        } else File.createTempFile("temp_media_file", null, context.cacheDir)

        return try {
            // If the resolver cannot open a stream, the whole result is null.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                tempFile.outputStream().use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
                val mediaMetadataRetriever = MediaMetadataRetriever().apply {
                    setDataSource(tempFile.absolutePath)
                }
                val duration =
                    mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                        ?: 0L
                // Released once the duration is read; an unreadable duration becomes 0.
                mediaMetadataRetriever.release()
                val displayName = getNameFromUri(context, uri)
                // Each fallback item takes the next negative id: -1, then -2, and so on for the
                // life of the process.
                MediaStoreData(
                    rowId = otherSourcesRowId.decrementAndGet(), // Não é do MediaStore: um id negativo só dele
                    uri = uri, // Manter a URI original
                    path = tempFile,
                    mimeType = mimeType,
                    duration = duration,
                    displayName = displayName
                )
            }
        } catch (e: Exception) {
            // Any failure while copying or reading metadata gives null instead of a partial item.
            e.printStackTrace()
            null
        } finally {
            // Runs on success too. Deletion is only scheduled, so the copy stays readable through
            // the returned item until the process ends.
            tempFile.deleteOnExit() // Agenda a remoção do arquivo temporário ao encerrar o processo
        }
    }

    /**
     * A document id such as "audio:42" splits into "audio" and "42", which gives the audio
     * collection Uri with /42 appended once the row is confirmed. Other prefixes, such as
     * "primary:Music/a.mp3", give null.
     */
    private fun convertDocumentUriToMediaStoreUri(context: Context, uri: Uri): Uri? {
        if (!DocumentsContract.isDocumentUri(context, uri)) return null

        val documentId = DocumentsContract.getDocumentId(uri)
        val parts = documentId.split(":")
        val contentUri = when (parts[0]) {
            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            else -> return null
        }

        // _ID has the same column name in the audio, video and image collections, so the audio
        // constant works for all three.
        val cursor = context.contentResolver.query(
            contentUri, arrayOf(MediaStore.Audio.Media._ID), "${MediaStore.Audio.Media._ID}=?",
            arrayOf(parts[1]), null
        )

        cursor?.use {
            if (it.moveToFirst()) {
                val columnIndex = it.getColumnIndex(MediaStore.Audio.Media._ID)
                if (columnIndex != -1) {
                    val mediaStoreId = it.getLong(columnIndex)
                    return Uri.withAppendedPath(contentUri, mediaStoreId.toString())
                }
            }
        }
        return null
    }

    private fun convertToMediaStoreUri(context: Context, originalUri: Uri): Uri? {
        val projection = arrayOf(MediaStore.Audio.Media._ID)
        val queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val selection = "${MediaStore.Audio.Media.DATA}=?"
        val selectionArgs = arrayOf(originalUri.path)

        context.contentResolver.query(queryUri, projection, selection, selectionArgs, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID)
                    val id = cursor.getLong(idColumnIndex)
                    return ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id
                    )
                }
            }
        return null
    }

    /**
     * True only for content Uris whose authority is "media", in any letter case. Document Uris
     * from other providers return false.
     */
    private fun isMediaStoreUri(uri: Uri): Boolean {
        val isContentScheme = "content".equals(uri.scheme, ignoreCase = true)
        val isMediaAuthority = "media".equals(uri.authority, ignoreCase = true)
        return isContentScheme && isMediaAuthority
    }

    /**
     * Converte a imagem encontrada no audio em um Bitmap
     */
    fun getEmbeddedPicture(context: Context, uri: Uri?): Flow<Bitmap?> =
        callbackFlow {
            // Emits at most one value, which is null when the audio has no picture. On an error
            // nothing is emitted. Either way the flow stays open until the collector cancels it.
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                mediaMetadataRetriever.setDataSource(context, uri)
                val byteArray = mediaMetadataRetriever.embeddedPicture
                // inSampleSize 2 halves each side, so 1000x1000 art decodes to 500x500.
                val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                mediaMetadataRetriever.release()
                trySend(byteArray?.let {
                    BitmapFactory.decodeByteArray(it, 0, it.size, options)
                })
            } catch (err: Throwable) {
                err.printStackTrace()
            }
            awaitClose { mediaMetadataRetriever.release() }
        }

    /**
     * Unlike getName, this keeps the full DISPLAY_NAME, extension included. Any throwable, such as
     * a missing column, is logged and turns into null.
     */
    private fun getNameFromUri(context: Context, uri: Uri): String? {
        return try {
            context.contentResolver.query(uri, null, null, null, null).use {
                if (it != null && it.moveToFirst()) {
                    it.getString(it.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                } else null
            }
        } catch (err: Throwable) {
            // The message joins the column name, the Uri and the stack trace into one log line.
            Timber.e(String.format("Failed to get %s column for %s.%s", MediaStore.MediaColumns.DISPLAY_NAME, uri.toString(), Exceptions.getStackTraceString(err)))
            null
        }
    }

    /**
     * Decodes the bundled placeholder art from the app assets. The return inside use closes the
     * stream before leaving.
     */
    fun getBitmapArt(context: Context): Bitmap? {
        context.assets?.open("image/audio_album.png")?.use { inputStream: InputStream ->
            return BitmapFactory.decodeStream(inputStream)
        }
        return null
    }

    /**
     * The default bitmap is evaluated at call time, before the existence check, so the asset is
     * decoded even when the cached file already exists.
     */
    fun saveBitmapToCache(
        context: Context,
        bitmap: Bitmap? = getBitmapArt(context)
    ): String? {
        // The file name is fixed, so once it exists every later call returns it and ignores the
        // bitmap passed in.
        val file = File(context.cacheDir, "album_art.jpeg")

        // Se o arquivo já existe, retorne o caminho do arquivo existente
        if (file.exists()) return file.absolutePath
        else if (bitmap == null) return null

        // Cria o arquivo se não existir
        try {
            // Written at JPEG quality 100, and JPEG keeps no alpha channel.
            FileOutputStream(file).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
            }
        } catch (e: IOException) {
            // A write error gives null, and the caller then has no art path.
            e.printStackTrace()
            return null
        }

        return file.absolutePath
    }
}
