package io.evtetia.app.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import io.evtetia.core.ui.CrayonColors
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// Confetti palette, cycled across the particles.
private val CONFETTI_COLORS = listOf(
    CrayonColors.Sunshine, CrayonColors.CrayonRed, CrayonColors.Sky,
)

/**
 * A one-shot confetti burst. Re-trigger it by changing [trigger] to a new value;
 * the burst only plays while that key is non-zero. Particles are simulated per
 * key so each celebration feels fresh, and the canvas fades itself out at the end.
 */
@Composable
fun ConfettiBurst(trigger: Long, modifier: Modifier = Modifier) {
    // Random particles, re-rolled whenever the celebration changes.
    val particles = remember(trigger) {
        // A zero trigger yields no particles, so nothing is drawn.
        if (trigger == 0L) emptyList()
        else List(46) {
            // Cycling by index splits 46 particles 16/15/15 across the palette.
            Particle(
                angle = Random.nextFloat() * 360f,        // fan out in every direction
                speed = 0.5f + Random.nextFloat() * 0.9f, // fraction of the reach radius
                size = 8f + Random.nextFloat() * 14f,     // px
                color = CONFETTI_COLORS[it % CONFETTI_COLORS.size],
                spin = Random.nextFloat() * 8f,           // rotations over the burst
            )
        }
    }

    val anim = remember(trigger) { Animatable(0f) }
    LaunchedEffect(trigger) { if (trigger != 0L) anim.animateTo(1f, tween(durationMillis = 1100, easing = LinearEasing)) }
    val progress = anim.value

    // Skip the Canvas once finished instead of drawing fully transparent particles.
    if (particles.isEmpty() || progress >= 1f) return

    Canvas(modifier.fillMaxSize()) {
        // Burst origin is centred horizontally and 40% down; on a 1080×1920 canvas it sits at
        // (540, 768) with a reach of 594 px.
        val origin = Offset(size.width / 2f, size.height * 0.4f)
        val reach = size.minDimension * 0.55f
        particles.forEach { p ->
            val dist = reach * p.speed * progress
            val rad = Math.toRadians(p.angle.toDouble())
            // Drift outward, then settle slightly under gravity as it fades.
            val drop = 220f * progress * progress
            val pos = Offset(
                origin.x + (cos(rad) * dist).toFloat(),
                origin.y + (sin(rad) * dist).toFloat() + drop,
            )
            val alpha = (1f - progress).coerceIn(0f, 1f)
            // Pivot on the particle itself so it spins in place rather than orbiting the canvas
            // origin.
            rotate(p.spin * 360f * progress, pivot = pos) {
                drawRect(
                    color = p.color.copy(alpha = alpha),
                    topLeft = Offset(pos.x - p.size / 2f, pos.y - p.size / 2f),
                    size = Size(p.size, p.size * 0.6f),
                )
            }
        }
    }
}

private data class Particle(
    val angle: Float,
    val speed: Float,
    val size: Float,
    val color: Color,
    val spin: Float,
)
