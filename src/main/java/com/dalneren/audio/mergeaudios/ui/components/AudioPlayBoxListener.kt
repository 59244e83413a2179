/*
 * Connects ExoPlayer events to Compose state and callbacks. On a media transition, it finds the
 * matching MediaStoreData and passes it to onChangeMedia. On a playback error, it resets progress,
 * removes the failing item and shows a toast. When the playback state or play-when-ready changes,
 * it updates isPlayingState and then calls onPlaying with that value.
 */
package com.dalneren.audio.mergeaudios.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.utils.shouldShowPauseButton

class AudioPlayBoxListener(
    private val audios: List<MediaStoreData?>?,
    private val onChangeMedia: (MediaStoreData) -> Unit,
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val audioProgress: MutableFloatState,
    private val onPlaying: (Boolean) -> Unit,
    private val isPlayingState: MutableState<Boolean>,
) :
    Player.Listener {
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super.onMediaItemTransition(mediaItem, reason)
        if (audios != null) {
            // The item's mediaId is parsed as a Long and compared with each entry's rowId, so a
            // non-numeric mediaId makes toLong throw. If a null entry is matched, it is skipped by
            // the check below.
            val audio = audios.firstOrNull { it?.rowId == mediaItem?.mediaId?.toLong() }
            if (audio != null) {
                onChangeMedia(audio)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        audioProgress.floatValue = 0f
        // The item at the current index is removed, so the file that failed is dropped from the
        // player's list.
        exoPlayer.removeMediaItem(exoPlayer.currentMediaItemIndex)
        Toast.makeText(
            context,
            R.string.unable_to_play_audios_with_this_file_format,
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        if (events.containsAny(
                Player.EVENT_PLAYBACK_STATE_CHANGED,
                Player.EVENT_PLAY_WHEN_READY_CHANGED
            )
        ) {
            // Writing the state first means onPlaying receives exactly the value the UI state now
            // holds.
            isPlayingState.value = exoPlayer.shouldShowPauseButton()
            onPlaying(isPlayingState.value)
        }
        // Prepare the player again while its duration is still unknown.
        if (!events.contains(Player.EVENT_TRACKS_CHANGED) && player.duration < 0) {
            player.prepare()
        }
    }
}
