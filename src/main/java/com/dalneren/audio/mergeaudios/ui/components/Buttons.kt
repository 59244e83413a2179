/*
 * Two reusable Compose buttons for the app's screens. MainGradientButton paints its own background
 * with a brush and keeps the Material button's container transparent so that brush shows through.
 * ShareButton stacks a fixed-size coloured icon button over a small caption. Both tint their icons
 * white, so the colours passed in sit behind white content.
 */
package com.dalneren.audio.mergeaudios.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

/**
 * A large button on a gradient of the given colours; a single colour fills it plainly.
 */
@Composable
fun MainGradientButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    buttonText: String,
    iconButton: Painter,
    gradientColors: List<Color> = listOf(
        MaterialTheme.colorScheme.primary,
        MaterialTheme.colorScheme.secondary
    ),
) {
    // Brush.horizontalGradient needs at least two colours, so a one-item list falls back to a
    // SolidColor, and an empty list makes first() throw. With the default two colours, the fill
    // runs from primary on the left to secondary on the right.
    val brush = if (gradientColors.size > 1) Brush.horizontalGradient(gradientColors)
    else SolidColor(gradientColors.first())
    // The background modifier draws the brush with the same 10.dp rounded shape as the button, so
    // the transparent container reveals it without square corners. The 24.dp vertical content
    // padding sets the button's height.
    Button(
        onClick = onClick,
        modifier = modifier.background(brush, RoundedCornerShape(10.dp)),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
        contentPadding = PaddingValues(vertical = 24.dp)
    ) {
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the text beside it already names the
            // action.
            Icon(painter = iconButton, contentDescription = null, tint = Color.White)
            Spacer(Modifier.size(12.dp))
            Text(text = buttonText, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * A round coloured button with its title below, as on the merged screen's share row.
 */
@Composable
fun ShareButton(
    title: String,
    icon: Painter,
    background: Color,
    contentDescription: String,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The fixed 56.dp size and the background colour used as the container make the coloured
        // disc above the title.
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(56.dp),
            colors = IconButtonDefaults.iconButtonColors(containerColor = background),
        ) {
            // This icon keeps the caller's contentDescription for accessibility, because no text
            // sits beside it inside the button.
            Icon(painter = icon, contentDescription = contentDescription, tint = Color.White)
        }
        Spacer(Modifier.size(4.dp))
        Text(text = title, style = MaterialTheme.typography.bodySmall)
    }
}
