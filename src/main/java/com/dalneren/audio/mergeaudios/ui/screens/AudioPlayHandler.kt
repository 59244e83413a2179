/*
 * Playback control shared by the rows of an audio list. Each row gets its own handler, but all
 * handlers share one ExoPlayer and the same state holders. Starting one row therefore replaces
 * whatever another row had loaded, and the playing, error and progress states describe that single
 * player.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData

/**
 * The play/pause button of a row: pauses or resumes the row's audio when it is the one playing,
 * otherwise starts it from the beginning in place of the previous one.
 */
@UnstableApi
internal class AudioPlayHandler(
    private val audio: MediaStoreData,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val audioProgress: MutableFloatState,
    private val mediaDataSourceFactory: MutableState<DefaultDataSource.Factory>,
    private val errorMediaItem: MutableState<MediaStoreData?>,
) : () -> Unit {
    override fun invoke() {
        // Play and pause toggle only when this row's audio is the one loaded and has not failed; a
        // failed audio is reloaded from the start instead.
        if (audioPlaying.value == audio && errorMediaItem.value != audio) {
            if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
            return
        }
        val uri = audio.uri
        // Without a uri nothing changes, so any audio already playing keeps playing.
        if (uri == null) {
            Toast.makeText(context, R.string.unable_to_play_audio, Toast.LENGTH_SHORT).show()
            return
        }
        // The shared states are reset before loading, so no row keeps the old error and the
        // progress shown starts at zero.
        errorMediaItem.value = null
        audioProgress.floatValue = 0f
        audioPlaying.value = audio
        // setMediaSource replaces the player's current item, and prepare has to come before play
        // so the new source loads.
        exoPlayer.setMediaSource(
            DefaultMediaSourceFactory(mediaDataSourceFactory.value).createMediaSource(MediaItem.fromUri(uri))
        )
        exoPlayer.prepare()
        exoPlayer.play()
    }
}
