package io.evtetia.engine.capture

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Color-of-truth palette extraction. No ML — just a cheap, math-only
 * dominant-color histogram over a downsampled copy of the bitmap.
 *
 * Colors are clustered into coarse buckets and scored by frequency.
 */
object PaletteExtractor {

    /**
     * @param bitmap source (cutout or full frame).
     * @param count how many dominant colors to return.
     * @return up to [count] ARGB color ints sorted by dominance (index 0 = main color).
     */
    suspend fun topColors(bitmap: Bitmap, count: Int = 3): List<Int> = withContext(Dispatchers.Default) {
        // Fixed 64x64 caps work at 4,096 pixels whatever the input size; aspect ratio is not kept.
        val downsampled = Bitmap.createScaledBitmap(bitmap, 64, 64, true)
        // Bucket pixels into a 3-bits-per-channel histogram to collapse near-duplicates.
        val buckets = HashMap<Int, Int>()
        for (y in 0 until downsampled.height) {
            for (x in 0 until downsampled.width) {
                val px = downsampled.getPixel(x, y)
                // Pixels under half opacity, such as transparent cutout areas, are ignored.
                if (Color.alpha(px) < 128) continue
                val r = Color.red(px)
                val g = Color.green(px)
                val b = Color.blue(px)
                // Skip near-white and near-black pixels.
                val lum = (r + g + b) / 3
                if (lum > 235 || lum < 20) continue
                // Channels snap to their bucket center: red 200 becomes 6*32+16 = 208.
                val key = Color.rgb(
                    (r / 32) * 32 + 16,
                    (g / 32) * 32 + 16,
                    (b / 32) * 32 + 16,
                )
                buckets[key] = (buckets[key] ?: 0) + 1
            }
        }
        // The scaled bitmap may be the source itself; recycling that would destroy the caller's
        // image.
        if (downsampled != bitmap) downsampled.recycle()
        // If every pixel was skipped, one fallback color is returned instead of an empty list.
        buckets.entries
            .sortedByDescending { it.value }
            .take(count)
            .map { it.key }
            .ifEmpty { listOf(Color.rgb(0xE4, 0x57, 0x3D)) } // fallback: crayon red
    }
}
