/*
 * Parses the text that ffprobe prints with -show_streams into maps, and checks whether a string
 * holds only digits. extractVideoAudioInfo splits the text into [STREAM] blocks and passes each
 * one to extractStreamInfo, which turns its key=value lines into a map. The outer map is keyed by
 * each stream's codec_type.
 */
package com.dalneren.audio.mergeaudios.ffmpeg

import java.util.regex.Pattern

@Suppress("SpellCheckingInspection")
object FFmpegUtils {

    const val VIDEO_ORIENTATION_HORIZONTAL = 0

    const val VIDEO_ORIENTATION_VERTICAL = 1

    fun extractVideoAudioInfo(text: String): Map<String?, Map<String?, String?>> {

        // With DOTALL the lazy group spans newlines and stops at the first closing [/STREAM] tag,
        // so each match holds exactly one block.
        val streamPattern = "\\[STREAM]\\n(.+?)\\[/STREAM]"
        val pattern = Pattern.compile(
            streamPattern,
            Pattern.DOTALL
        )

        val matcher = pattern.matcher(text)

        val videoAudioInfo = linkedMapOf<String?, Map<String?, String?>>()

        while (matcher.find()) {
            val streamText = matcher.group(1)
            val streamInfo = streamText?.let { extractStreamInfo(it) }
            // A later stream with the same codec_type replaces an earlier one, and a block without
            // codec_type throws a NullPointerException.
            videoAudioInfo[streamInfo?.get("codec_type")!!] = streamInfo
        }
        return videoAudioInfo
    }

    private fun extractStreamInfo(text: String): Map<String?, String?> {

        // MULTILINE makes ^ and $ match at each line, and the lazy key splits at the first "=", so
        // "a=b=c" gives key "a" and value "b=c".
        val streamInfoPattern = "^(.+?)=(.+)$"
        val pattern = Pattern.compile(
            streamInfoPattern,
            Pattern.MULTILINE
        )

        val matcher = pattern.matcher(text)

        val streamInfo = linkedMapOf<String?, String?>()

        while (matcher.find()) {
            streamInfo[matcher.group(1)?.trim()] = matcher.group(2)?.trim()
        }

        return streamInfo
    }

    /**
     * Three profile codes map to names; any other value, including null, gives null.
     */
    fun parseProfile(profile: String?): String? {
        return when (profile) {
            "100" -> "high"
            "77" -> "main"
            "578" -> "baseline"
            else -> null
        }
    }

    fun isNumber(str: String?): Boolean {

        if (str == null) {
            return false
        }

        // remove all leading and trailing whitespace
        val stringWithoutWhitespace: String = str.trim()

        // iterate through the string, looking for any
        // character that isn't a digit
        var startingIndex = 0
        // An empty or all-whitespace string skips the loop and returns true; signs and decimal
        // points are rejected as non-digits.
        while (stringWithoutWhitespace.isNotEmpty() && startingIndex < stringWithoutWhitespace.length) {
            if (!stringWithoutWhitespace[startingIndex].isDigit()) {
                return false
            }
            startingIndex++
        }

        // if we reach here, then it's a number
        return true
    }
}
