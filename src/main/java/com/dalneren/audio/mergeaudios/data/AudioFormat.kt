/*
 * Lists the output formats a merge can produce, each with the MIME type of the result, the ffmpeg
 * encoder name and a string resource describing it. list exposes the entries in declaration order
 * for pickers. asHelpBox draws a help card; every text and colour it shows comes from its
 * parameters, and it reads none of the enum's own fields.
 */
package com.dalneren.audio.mergeaudios.data

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalneren.audio.mergeaudios.R

/**
 * The output formats of a merge. The title is shown on the format buttons and, lower-cased, is the
 * file extension; codec is the ffmpeg audio encoder.
 */
enum class AudioFormat(
    val title: String,
    val mimeType: String,
    val codec: String,
    @StringRes val description: Int,
) {
    AAC("AAC", "audio/aac", "aac", R.string.description_audio_aac),
    AC3("AC3", "audio/ac3", "ac3", R.string.description_audio_ac3),
    FLAC("FLAC", "audio/flac", "flac", R.string.description_audio_flac),
    /**
     * M4A uses the same aac encoder as AAC and differs from it only in title, MIME type and
     * description.
     */
    M4A("M4A", "audio/mp4", "aac", R.string.description_audio_m4a),
    MP3("MP3", "audio/mpeg", "libmp3lame", R.string.description_audio_mp3),
    OGG("OGG", "audio/ogg", "libvorbis", R.string.description_audio_ogg),
    OPUS("OPUS", "audio/opus", "libopus", R.string.description_audio_opus),
    /**
     * pcm_s16le is ffmpeg's uncompressed 16-bit little-endian PCM encoder.
     */
    WAV("WAV", "audio/wav", "pcm_s16le", R.string.description_audio_wav);

    companion object {
        /**
         * Holds the entries in declaration order, AAC first and WAV last.
         */
        val list = entries.toList()
    }

    /**
     * A help box about a format: its title, a description and, in a box of its own, what it needs
     * to play.
     */
    @Composable
    fun asHelpBox(
        modifier: Modifier,
        title: String,
        description: String,
        precondition: String,
        containerColor: Color,
        preconditionBoxColor: Color,
        titleColor: Color,
        contentColor: Color,
        textStyle: TextStyle,
        paddingValues: PaddingValues,
    ) {
        // paddingValues is applied here and again inside the precondition box, so the precondition
        // text sits inset twice from the outer edge; the outer corners round at 10dp, the inner
        // box at 5dp.
        Column(modifier.background(containerColor, RoundedCornerShape(10.dp)).padding(paddingValues)) {
            Text(text = title, style = textStyle.copy(color = titleColor, fontWeight = FontWeight.Bold))
            Spacer(Modifier.size(4.dp))
            Text(text = description, style = textStyle.copy(color = contentColor))
            Spacer(Modifier.size(8.dp))
            // fillMaxWidth makes the precondition box span the full column, however short its text
            // is.
            Text(
                text = precondition,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(preconditionBoxColor, RoundedCornerShape(5.dp))
                    .padding(paddingValues),
                style = textStyle.copy(color = contentColor)
            )
        }
    }
}
