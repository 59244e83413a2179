// Stand-in for FFmpegKit: hands the work to Debian's ffmpeg/ffprobe, run as child processes.
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.nio.file.Files
import java.nio.file.Paths

object FFmpegKitConfig {
    fun getSafParameterForRead(context: Context, uri: Uri?): String =
        getSafParameter(context, uri, "r") ?: ""

    fun getSafParameterForWrite(context: Context, uri: Uri?): String =
        getSafParameter(context, uri, "w") ?: ""

    /**
     * Names the file behind a content Uri: its _data column when the provider has one, else the
     * path that a descriptor opened with openMode points to. Null when neither works.
     */
    fun getSafParameter(context: Context, uri: Uri?, openMode: String): String? {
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
