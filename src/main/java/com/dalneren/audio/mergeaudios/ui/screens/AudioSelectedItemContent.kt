/*
 * Renders one selected audio as a small tile: its artwork, a remove button pinned over the
 * artwork's top-right corner, and a single-line name below. The instance holds the list and the
 * playback state, and invoke takes an index, so one instance can draw every lazy item. Removal
 * passes the item itself to onRemove rather than its index.
 */
package com.dalneren.audio.mergeaudios.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalneren.audio.mergeaudios.data.MediaStoreData
import com.dalneren.audio.mergeaudios.ui.components.AudioItemImage

class AudioSelectedItemContent(
    private val selectedAudios: SnapshotStateList<MediaStoreData>,
    private val audioPlaying: MediaStoreData?,
    private val audioProgress: Float,
    private val onRemove: (MediaStoreData) -> Unit
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // Indexing throws when index is outside the current list, so callers must pass an index
        // valid for its present size. Reading the snapshot list here also ties recomposition to
        // changes in the list.
        val audioItem = selectedAudios[index]
        Column(
            modifier = Modifier, verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The 54dp box leaves 16dp beside the 38dp artwork on the top and right, so the 24dp
            // button in the top-end corner overlaps the artwork by 8dp each way.
            Box(
                modifier = Modifier.size(54.dp)
            ) {
                AudioItemImage(
                    modifier = Modifier
                        .size(38.dp)
                        .align(Alignment.BottomStart),
                    audioData = audioItem,
                    audioPlaying = audioPlaying,
                    audioProgress = audioProgress,
                    shape = RoundedCornerShape(5.dp)
                )
                IconButton(
                    onClick = {
                        onRemove(audioItem)
                    }, modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.TopEnd),
                    colors = IconButtonDefaults.iconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    // A 16dp glyph centred in the 24dp button leaves a 4dp margin on every side.
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription =
                            null,
                        modifier = Modifier
                            .size(16.dp)
                            .align(Alignment.Center)
                    )
                }
            }
            Spacer(Modifier.size(4.dp))
            // A null name shows as three dots, and longer names are cut to one ellipsized line
            // within 100dp.
            Text(
                text = audioItem.displayName ?: "...",
                modifier = Modifier.sizeIn(maxWidth = 100.dp),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
