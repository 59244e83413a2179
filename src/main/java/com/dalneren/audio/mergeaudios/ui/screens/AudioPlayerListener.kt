/*
 * Turns ExoPlayer callbacks into writes on Compose state that the caller owns. On a playback error
 * it marks the current audioPlaying item as failed, zeroes progress, drops that item from the
 * playlist and shows a long toast. On each event batch it refreshes isPlaying and re-prepares the
 * player while the duration is unknown.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.utils.shouldShowPauseButton

class AudioPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val context: Context,
    private val audioPlaying: MutableState<MediaStoreData?>,
    private val errorMediaItem: MutableState<MediaStoreData?>,
    private val audioProgress: MutableFloatState,
    private val isPlaying: MutableState<Boolean>,
) :
    Player.Listener {


    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        errorMediaItem.value = audioPlaying.value
        audioProgress.floatValue = 0f
        // Removal uses the player's current index, so the item dropped is whichever one ExoPlayer
        // was on when the error arrived.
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
                Player.EVENT_PLAY_WHEN_READY_CHANGED,
                Player.EVENT_PLAYBACK_STATE_CHANGED
            )
        ) {
            isPlaying.value = exoPlayer.shouldShowPauseButton()
        }


        // Prepare again while the duration is still unknown
        if (!events.contains(Player.EVENT_TRACKS_CHANGED)) {
            // An unset duration is reported as a negative value, and batches that carry a tracks
            // change skip this check.
            if (player.duration < 0L) {
                player.prepare()
            }
        }
    }
}
