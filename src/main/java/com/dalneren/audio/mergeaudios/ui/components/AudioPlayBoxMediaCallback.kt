/*
 * Declares a no-op callback that accepts a MediaStoreData and ignores it.
 */
package com.dalneren.audio.mergeaudios.ui.components

import com.dalneren.audio.mergeaudios.data.MediaStoreData

internal val AUDIO_PLAY_BOX_MEDIA_CALLBACK: (MediaStoreData) -> Unit = {}
