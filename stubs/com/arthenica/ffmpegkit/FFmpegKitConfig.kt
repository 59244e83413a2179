// Stand-in for FFmpegKit: hands the work to Debian's ffmpeg/ffprobe, run as child processes.
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object FFmpegKitConfig {
    fun getSafParameterForRead(context: Context, uri: Uri?): String =
        getSafParameter(context, uri, "r") ?: ""

    fun getSafParameterForWrite(context: Context, uri: Uri?): String =
        getSafParameter(context, uri, "w") ?: ""

    private val safPaths = ConcurrentHashMap<String, String>()
    private val lastSafId = AtomicInteger()

    /**
     * A short name for the file behind a content Uri, "saf:ID.EXT", with no space or quote for the
     * argument splitting to cut at; the commands run on the file that it names. Null when the file
     * can't be found.
     */
    fun getSafParameter(context: Context, uri: Uri?, openMode: String): String? {
        val path = filePath(context, uri, openMode) ?: return null
        val extension = File(path).extension.filter(Char::isLetterOrDigit)
        val parameter = "saf:${lastSafId.incrementAndGet()}" + if (extension.isEmpty()) "" else ".$extension"
        safPaths[parameter] = path
        return parameter
    }

    /** The file that a SAF parameter names; any other argument as it is. */
    internal fun safPath(argument: String): String = safPaths[argument] ?: argument

    /**
     * The file behind a content Uri: its _data column when the provider has one, else the path
     * that a descriptor opened with openMode points to. Null when neither works.
     */
    private fun filePath(context: Context, uri: Uri?, openMode: String): String? {
        if (uri == null) return null
        val resolver = context.contentResolver
        try {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (index >= 0 && cursor.moveToFirst()) {
                    cursor.getString(index)?.let { return it }
                }
            }
        } catch (e: Exception) {
            // The provider does not know the column; fall back to the descriptor.
        }
        return try {
            resolver.openFileDescriptor(uri, openMode)?.use { pfd ->
                Files.readSymbolicLink(Paths.get("/proc/self/fd/" + pfd.fd)).toString()
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Splits on spaces; text in double or single quotes stays one argument, without the quotes. */
    internal fun parseArguments(command: String): List<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var inArgument = false
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                quote != null -> current.append(c)
                c == '"' || c == '\'' -> {
                    quote = c
                    inArgument = true
                }
                c == ' ' -> {
                    if (inArgument) args.add(current.toString())
                    current.setLength(0)
                    inArgument = false
                }
                else -> {
                    current.append(c)
                    inArgument = true
                }
            }
        }
        if (inArgument) args.add(current.toString())
        return args
    }
}
