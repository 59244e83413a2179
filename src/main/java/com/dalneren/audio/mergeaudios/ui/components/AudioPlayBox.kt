/*
 * Player UI for one or several audios on an ExoPlayer. The single-audio overload remembers a
 * player built for its audio and delegates to the list overload. The list overload attaches a
 * listener for as long as the player is in use, moves the player when mediaItemSelected changes,
 * runs a progress loop on the IO dispatcher keyed on the playing state, and loads the art of the
 * current audio. audioProgress, in milliseconds, is shared by that loop, the slider, the progress
 * bar and the time text.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.utils.CommonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Plays one audio, as the merged screen does, with a player of its own.
 */
@Composable
fun AudioPlayBox(
    modifier: Modifier = Modifier,
    audio: MediaStoreData?,
    bitrate: Int = -1,
) {
    val context = LocalContext.current
    // Keyed on audio, so a different audio builds a new player; listOfNotNull turns a null audio
    // into an empty list for both the player and the box.
    val exoPlayer = remember(audio) { CommonUtil.createExoPlayer(context, listOfNotNull(audio)) }
    AudioPlayBox(
        modifier = modifier,
        mediaItems = listOfNotNull(audio),
        exoPlayer = exoPlayer,
        bitrate = bitrate
    )
}

/**
 * The player of a list of audios: the art and name of the current one, play/pause, previous and
 * next, and its progress (a seek bar when showSeekbar). mediaItemSelected is the index of the
 * current audio; the box releases exoPlayer when it leaves the screen.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
fun AudioPlayBox(
    modifier: Modifier = Modifier,
    mediaItems: List<MediaStoreData>?,
    showSeekbar: Boolean = false,
    exoPlayer: ExoPlayer,
    mediaItemSelected: Int = 0,
    bitrate: Int = -1,
    onIsPlaying: (Boolean) -> Unit = AUDIO_PLAY_BOX_PLAYING_CALLBACK,
    onChangeOfMusicBox: (MediaStoreData) -> Unit = AUDIO_PLAY_BOX_MEDIA_CALLBACK,
) {
    // State below is remembered without keys, so it carries over when the player or list changes.
    val context = LocalContext.current
    val audioProgress = remember { mutableFloatStateOf(0f) }
    val isPlayingState = remember { mutableStateOf(false) }
    val albumBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // getOrNull gives null for a null list or an index outside it; the box then shows the unknown
    // name and a zero duration.
    val currentAudio = mediaItems?.getOrNull(mediaItemSelected)

    // Keyed on exoPlayer: a new player gets a fresh listener, and the disposable returned for the
    // old one runs. The listener holds the mediaItems and callbacks of the composition in which
    // the player arrived.
    DisposableEffect(exoPlayer) {
        val listener = AudioPlayBoxListener(
            mediaItems, onChangeOfMusicBox, exoPlayer, context, audioProgress, onIsPlaying, isPlayingState
        )
        exoPlayer.addListener(listener)
        AudioPlayBoxDisposable(exoPlayer, listener)
    }
    // A tile chosen outside the box moves the player to that audio.
    LaunchedEffect(exoPlayer, mediaItemSelected) {
        // With three items, indexes -1 and 3 are skipped; an index equal to the current one is
        // skipped too, so re-composing does not restart the audio from its start.
        if (mediaItemSelected in 0 until exoPlayer.mediaItemCount && mediaItemSelected != exoPlayer.currentMediaItemIndex) {
            exoPlayer.seekToDefaultPosition(mediaItemSelected)
        }
    }
    // Each change of the playing state cancels the running loop and starts it again on the IO
    // dispatcher.
    LaunchedEffect(isPlayingState.value) {
        withContext(Dispatchers.IO) { runPlaybackProgressLoop(isPlayingState, exoPlayer, audioProgress) }
    }
    LaunchedEffect(currentAudio) {
        // Cleared first so the previous audio's art does not linger while the new one loads or
        // when the new audio is null.
        albumBitmap.value = null
        if (currentAudio != null) {
            withContext(Dispatchers.IO) { loadAudioItemAlbumBitmap(context, currentAudio, albumBitmap) }
        }
    }

    Column(modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val bitmap = albumBitmap.value
            val artModifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp))
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), null, artModifier, contentScale = ContentScale.Crop)
            } else {
                Image(painterResource(R.drawable.ic_audio_disk), null, artModifier)
            }
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    text = currentAudio?.displayName ?: stringResource(R.string.unknown),
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A bitrate of 128000 adds "128 kbps"; integer division turns 127999 into 127. The
                // default -1 leaves the bitrate out.
                Text(
                    text = formatTime(audioProgress.floatValue.toLong()) + " / " +
                            formatTime(currentAudio?.duration ?: 0) +
                            if (bitrate >= 0) "  ·  ${bitrate / 1000} kbps" else "",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Zero when there is no current audio.
        val duration = (currentAudio?.duration ?: 0).toFloat()
        if (showSeekbar) {
            // The value is clamped into the range, and the range is at least 0 to 1, so a zero
            // duration still gives the slider a non-empty range.
            Slider(
                value = audioProgress.floatValue.coerceIn(0f, duration),
                onValueChange = {
                    audioProgress.floatValue = it
                    exoPlayer.seekTo(it.toLong())
                },
                valueRange = 0f..duration.coerceAtLeast(1f)
            )
        } else {
            Spacer(Modifier.size(8.dp))
            // A zero duration shows an empty bar instead of dividing by zero.
            LinearProgressIndicator(
                progress = { if (duration > 0) (audioProgress.floatValue / duration).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            // Previous and next are enabled only with two or more audios.
            IconButton(onClick = { exoPlayer.seekToPreviousMediaItem() }, enabled = (mediaItems?.size ?: 0) > 1) {
                Icon(painterResource(R.drawable.ic_play_previous), stringResource(R.string.previous))
            }
            // The media3 helper plays or pauses depending on the player's current state.
            IconButton(onClick = { Util.handlePlayPauseButtonAction(exoPlayer) }) {
                Icon(
                    painterResource(if (isPlayingState.value) R.drawable.ic_pause else R.drawable.ic_play),
                    stringResource(if (isPlayingState.value) R.string.pause else R.string.play)
                )
            }
            IconButton(onClick = { exoPlayer.seekToNextMediaItem() }, enabled = (mediaItems?.size ?: 0) > 1) {
                Icon(painterResource(R.drawable.ic_play_next), stringResource(R.string.next))
            }
        }
    }
}
