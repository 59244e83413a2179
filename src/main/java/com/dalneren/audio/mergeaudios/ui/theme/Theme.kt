/*
 * Builds the app's Material theme from a light colour scheme based on Color.kt and a typography
 * that swaps the font family to Outfit. The typography keeps the default sizes and weights.
 * MergeAudiosTheme applies both to the content it wraps, so screens pick them up through
 * MaterialTheme.
 */
package com.dalneren.audio.mergeaudios.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dalneren.audio.mergeaudios.R

/**
 * Only a light scheme is defined, and roles not named here keep lightColorScheme's default values.
 */
private val ColorScheme = lightColorScheme(
    primary = Purple,
    secondary = Pink,
    tertiary = Navy,
    background = Background,
    onBackground = Navy,
    surface = Background,
    onSurface = Navy,
)

/**
 * Each weight maps to its own font file, so a style that asks for Bold uses outfit_bold.
 */
val Outfit = FontFamily(
    Font(R.font.outfit_light, FontWeight.Light),
    Font(R.font.outfit_regular, FontWeight.Normal),
    Font(R.font.outfit_medium, FontWeight.Medium),
    Font(R.font.outfit_semi_bold, FontWeight.SemiBold),
    Font(R.font.outfit_bold, FontWeight.Bold),
    Font(R.font.outfit_extra_bold, FontWeight.ExtraBold),
    Font(R.font.outfit_black, FontWeight.Black),
)

/**
 * Starts from the default Typography and copies each listed style with only its fontFamily
 * changed, so sizes, weights and line heights stay as they were.
 */
private val AppTypography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Outfit),
        displayMedium = displayMedium.copy(fontFamily = Outfit),
        displaySmall = displaySmall.copy(fontFamily = Outfit),
        headlineLarge = headlineLarge.copy(fontFamily = Outfit),
        headlineMedium = headlineMedium.copy(fontFamily = Outfit),
        headlineSmall = headlineSmall.copy(fontFamily = Outfit),
        titleLarge = titleLarge.copy(fontFamily = Outfit),
        titleMedium = titleMedium.copy(fontFamily = Outfit),
        titleSmall = titleSmall.copy(fontFamily = Outfit),
        bodyLarge = bodyLarge.copy(fontFamily = Outfit),
        bodyMedium = bodyMedium.copy(fontFamily = Outfit),
        bodySmall = bodySmall.copy(fontFamily = Outfit),
        labelLarge = labelLarge.copy(fontFamily = Outfit),
        labelMedium = labelMedium.copy(fontFamily = Outfit),
        labelSmall = labelSmall.copy(fontFamily = Outfit),
    )
}

/**
 * Any composable placed inside reads these colours and text styles through MaterialTheme.
 */
@Composable
fun MergeAudiosTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ColorScheme, typography = AppTypography, content = content)
}
