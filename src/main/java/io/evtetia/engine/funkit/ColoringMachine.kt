/*
 * Turns a photo into a black-on-white line drawing on the Default dispatcher. Large images are
 * shrunk, converted to integer luminance, and each interior pixel whose Sobel gradient passes a
 * fixed threshold turns black.
 */
package io.evtetia.engine.funkit

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coloring Machine: photo -> black-on-white line-art "coloring page".
 * Sobel edge detection + luminance threshold, all on-device.
 */
object ColoringMachine {

    suspend fun toColoringPage(source: Bitmap): Bitmap = withContext(Dispatchers.Default) {
        // Cap the working size.
        val maxDim = 2000
        // A 4000x3000 source gives scale 0.5 and a 2000x1500 working copy; sources of at most 2000
        // px keep scale 1 and are used as is.
        val scale = minOf(1f, maxDim / maxOf(source.width, source.height).toFloat())
        val work = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).toInt(),
                (source.height * scale).toInt(),
                true,
            )
        } else source

        val w = work.width
        val h = work.height
        val pixels = IntArray(w * h)
        work.getPixels(pixels, 0, w, 0, 0, w, h)

        // Luminance per pixel.
        val lum = IntArray(w * h)
        for (i in pixels.indices) {
            val c = pixels[i]
            lum[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
        }

        val out = IntArray(w * h) { 0xFFFFFFFF.toInt() } // white
        val threshold = 40
        // Edge rows and columns are skipped because the 3x3 kernel needs neighbours, so a
        // one-pixel white frame remains.
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val idx = y * w + x
                val gx = (lum[idx - w + 1] + 2 * lum[idx + 1] + lum[idx + w + 1]) -
                    (lum[idx - w - 1] + 2 * lum[idx - 1] + lum[idx + w - 1])
                val gy = (lum[idx + w - 1] + 2 * lum[idx + w] + lum[idx + w + 1]) -
                    (lum[idx - w - 1] + 2 * lum[idx - w] + lum[idx - w + 1])
                // A flat area gives 0 and stays white.
                val mag = (kotlin.math.abs(gx) + kotlin.math.abs(gy)) / 4
                if (mag > threshold) out[idx] = 0xFF000000.toInt() // black line
            }
        }
        val result = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
        // Only the scaled copy is recycled; the caller's bitmap is left untouched.
        if (work !== source) work.recycle()
        result
    }
}
