/*
 * Draws one audio item's 48dp rounded artwork and, when this item's position matches the selected
 * index, a translucent primary-colored overlay with a disk icon. The overlay's disk turns to the
 * angle in degrees only while isPlaying is true and sits at 0 otherwise. The class holds the
 * inputs and draws from them on each invoke, reading the three states at draw time so changes to
 * them recompose it.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dalneren.audio.mergeaudios.R
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.ui.components.ItemArt

/**
 * index is the item's position to compare against selectedMediaItemIndex, not necessarily its
 * place in the displayed list; ReorderableItemsContent passes the position within the selected
 * audios.
 */
internal class ItemDiskIcon(
    private val audio: MediaStoreData,
    private val index: Int,
    private val selectedMediaItemIndex: State<Int>,
    private val isPlaying: MutableState<Boolean>,
    private val degrees: State<Float>
) {
    @Composable
    operator fun invoke() {
        // ItemArt uses the disk drawable as its fallback picture, so an item with no art looks
        // like the overlay icon.
        ItemArt(
            modifier = Modifier.size(48.dp),
            audio = audio,
            fallbackPicture = painterResource(R.drawable.ic_audio_disk),
            shape = RoundedCornerShape(10.dp)
        )
        // The overlay appears for exactly one position, e.g. selected index 2 draws it only on the
        // item built with index 2.
        if (selectedMediaItemIndex.value == index) {
            // fillMaxSize takes the caller's bounds, the 48dp Surface in ReorderableAudioItem, and
            // the Box comes after the art, so it paints above it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        color = MaterialTheme.colorScheme.primary.copy(0.5f),
                        shape = RoundedCornerShape(10.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Rotation uses the current degrees value only while playing, so pausing snaps the
                // icon back to 0 rather than holding its last angle.
                Icon(
                    painter = painterResource(R.drawable.ic_audio_disk),
                    tint = MaterialTheme.colorScheme.background,
                    contentDescription = null,
                    modifier = Modifier
                        .rotate(
                            degrees = if (isPlaying.value) degrees.value else 0F
                        )
                )
            }
        }
    }
}
