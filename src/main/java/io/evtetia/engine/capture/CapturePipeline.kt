package io.evtetia.engine.capture

import android.graphics.Bitmap

/**
 * Orchestrates object isolation + color extraction on a freshly-captured bitmap.
 * Color-of-truth: palette is derived from the cutout when available, otherwise from the whole frame.
 */
class CapturePipeline(
    private val segmenter: Segmenter = Segmenter(),
) {
    /**
     * Without a cutout, the palette also counts background pixels, which is why needsRecrop is
     * set.
     */
    suspend fun process(source: Bitmap): CaptureAnalysis {
        val cutout = segmenter.cutout(source)
        val paletteSource = cutout ?: source
        val palette = PaletteExtractor.topColors(paletteSource)
        return CaptureAnalysis(
            original = source,
            cutout = cutout,
            palette = palette,
            needsRecrop = cutout == null,
        )
    }
}
