package io.evtetia.core.ui

import androidx.compose.ui.graphics.Color

/**
 * Crayon palette: warm paper backgrounds, bold marker accents, chunky ink lines.
 */
object CrayonColors {
    /**
     * Each value is 0xAARRGGBB with alpha FF, so every palette color is fully opaque.
     */
    val Paper = Color(0xFFF3E9E2)        // background
    val Ink = Color(0xFF1A1A1A)          // text on light surfaces
    val Sunshine = Color(0xFFF9C846)
    val CrayonRed = Color(0xFFE4573D)
    val Sky = Color(0xFF4FA3DC)
    val Clay = Color(0xFFB44E31)
    val Card = Color(0xFFFFFFFF)
    val Sand = Color(0xFFEADDD3)         // surface variant fill
    val Muted = Color(0xFF7A736B)
}
