/*
 * Draws the rows of an audio list. AudioItem combines the art, the name, the duration and a
 * play/pause button; AudioItemImage lays a progress ring over the art of the audio that is
 * playing; ItemArt loads the embedded picture on the IO dispatcher and shows a fallback painter
 * until one arrives. Playback state, progress and the playing audio all come from the caller; the
 * rows hold no player of their own.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A row of an audio list: its art, name and duration, and a play/pause button. Tapping the row
 * calls onAudioItemClick; a selected row is tinted.
 */
@Composable
fun AudioItem(
    modifier: Modifier = Modifier,
    audio: MediaStoreData,
    audioProgress: Float,
    isPlaying: Boolean,
    playPauseButton: () -> Unit,
    audioPlaying: MediaStoreData?,
    onAudioItemClick: (MediaStoreData) -> Unit,
    selected: Boolean,
) {
    // The tint comes before clickable and padding, so it and the click area both cover the padded
    // edge of the row.
    Row(
        modifier = modifier
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else MaterialTheme.colorScheme.background)
            .clickable { onAudioItemClick(audio) }
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AudioItemImage(
            modifier = Modifier.size(48.dp),
            audioData = audio,
            audioPlaying = audioPlaying,
            audioProgress = audioProgress,
            shape = RoundedCornerShape(10.dp)
        )
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            // A null display name shows as "...".
            Text(
                text = audio.displayName ?: "...",
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The duration is in milliseconds, as the media store gives it.
            Text(
                text = formatTime(audio.duration),
                style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.6f))
            )
        }
        // The pause icon shows only when the player is playing and this row's audio equals the one
        // playing; data class equality compares every field, so a copy with any field changed
        // counts as a different audio.
        val playing = isPlaying && audioPlaying == audio
        // The button consumes its own tap, so pressing it calls playPauseButton and not
        // onAudioItemClick.
        IconButton(onClick = playPauseButton) {
            Icon(
                painter = painterResource(if (playing) R.drawable.round_pause_24 else R.drawable.round_play_arrow_24),
                contentDescription = stringResource(if (playing) R.string.pause else R.string.play),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * The art of an audio; while that audio plays, a ring shows how far it has played.
 */
@Composable
fun AudioItemImage(
    modifier: Modifier = Modifier,
    audioData: MediaStoreData,
    audioPlaying: MediaStoreData?,
    audioProgress: Float,
    shape: Shape,
) {
    Box(modifier, contentAlignment = Alignment.Center) {
        ItemArt(
            modifier = Modifier.fillMaxSize(),
            audio = audioData,
            fallbackPicture = painterResource(R.drawable.ic_song_note),
            shape = shape
        )
        // Only the playing audio with a positive duration gets a ring, which also keeps the
        // division from using zero. With progress 30000 and duration 120000 the ring shows 0.25;
        // coerceIn holds any progress beyond the duration at a full ring.
        if (audioPlaying == audioData && audioData.duration > 0) {
            CircularProgressIndicator(
                progress = { (audioProgress / audioData.duration).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxSize().padding(4.dp),
                color = MaterialTheme.colorScheme.primary
            )
        }
    }
}

/**
 * The picture embedded in the audio, or fallbackPicture when it has none.
 */
@Composable
fun ItemArt(
    modifier: Modifier = Modifier,
    audio: MediaStoreData?,
    fallbackPicture: Painter,
    shape: Shape,
) {
    val context = LocalContext.current
    // Keyed on audio, so a new audio starts from null and shows the fallback rather than the
    // previous audio's picture.
    val albumBitmap = remember(audio) { mutableStateOf<Bitmap?>(null) }
    // Changing audio cancels the running load and starts one for the new audio.
    LaunchedEffect(audio) {
        withContext(Dispatchers.IO) {
            loadItemAlbumBitmap(context, audio, ITEM_ART_BITMAP_CALLBACK, albumBitmap)
        }
    }
    // Read here so a bitmap written by the loader recomposes this branch.
    val bitmap = albumBitmap.value
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.clip(shape),
            contentScale = ContentScale.Crop
        )
    } else {
        // The fallback is padded 8dp inside a faint primary-tinted background clipped to the same
        // shape.
        Image(
            painter = fallbackPicture,
            contentDescription = null,
            modifier = modifier.clip(shape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)).padding(8.dp)
        )
    }
}
