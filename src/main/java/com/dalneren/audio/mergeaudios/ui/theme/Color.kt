/*
 * Fixed app colours: the first four feed the colour scheme in Theme.kt, the last four colour share
 * buttons.
 */
package com.dalneren.audio.mergeaudios.ui.theme

import androidx.compose.ui.graphics.Color

val Purple = Color(0xFF6A1B9A)
val Pink = Color(0xFFD81B60)
val Navy = Color(0xFF263238)
val Background = Color(0xFFFFFFFF)

// The share buttons of the merged screen
val ringtone = Color(0xFFF9A825)
val whatsApp = Color(0xFF2E7D32)
val telegram = Color(0xFF0277BD)
val others = Color(0xFF455A64)
