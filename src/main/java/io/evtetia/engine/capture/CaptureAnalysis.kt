package io.evtetia.engine.capture

import android.graphics.Bitmap

/**
 * needsRecrop is true exactly when cutout is null.
 */
data class CaptureAnalysis(
    val original: Bitmap,
    val cutout: Bitmap?,
    /** Color-of-truth: top dominant colors pulled from the cutout region (or whole image). */
    val palette: List<Int>,
    val needsRecrop: Boolean,
)
