/*
 * Maps the crayon palette onto a Material 3 light color scheme, adds bold sans-serif headings and
 * rounded corner sizes, and passes all three to MaterialTheme through CrayonTheme, so composables
 * inside it read them from MaterialTheme.
 */
package io.evtetia.core.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only a light scheme exists, so the theme ignores the system dark-mode setting; unlisted roles
 * keep lightColorScheme defaults.
 */
private val scheme = lightColorScheme(
    primary = CrayonColors.Clay,
    onPrimary = Color.White,
    secondary = CrayonColors.Sky,
    onSecondary = Color.White,
    tertiary = CrayonColors.Sunshine,
    onTertiary = CrayonColors.Ink,
    background = CrayonColors.Paper,
    onBackground = CrayonColors.Ink,
    surface = CrayonColors.Card,
    onSurface = CrayonColors.Ink,
    surfaceVariant = CrayonColors.Sand,
    onSurfaceVariant = CrayonColors.Muted,
    error = CrayonColors.CrayonRed,
)

/**
 * Styles not set here keep Typography defaults, and the body styles change only size.
 */
private val type = Typography(
    headlineMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 30.sp,
        letterSpacing = 0.5.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
    ),
    bodyLarge = TextStyle(fontSize = 16.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp, letterSpacing = 0.4.sp),
)

/**
 * Radii grow from small to large, while extraSmall and extraLarge keep library defaults.
 */
private val shapes = Shapes(
    small = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
    medium = androidx.compose.foundation.shape.RoundedCornerShape(18.dp),
    large = androidx.compose.foundation.shape.RoundedCornerShape(26.dp),
)

/**
 * Composables placed outside this wrapper see MaterialTheme's default values.
 */
@Composable
fun CrayonTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = scheme,
        typography = type,
        shapes = shapes,
        content = content,
    )
}
