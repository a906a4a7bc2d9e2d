// Stand-in for ML Kit subject segmentation's SubjectSegmenter, which no registry here serves.
// A drawing is photographed on paper, so the paper colour is taken as the median of the border
// pixels and every pixel close to it is made transparent; what remains is the foreground.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) {

    /** Fails when the image is not a bitmap or almost nothing differs from the paper. */
    fun process(image: InputImage): Task<SubjectSegmentationResult> {
        val source = image.bitmapInternal
            ?: return Tasks.forException(IllegalArgumentException("Only bitmap input is supported"))
        val w = source.width
        val h = source.height
        val px = IntArray(w * h)
        source.getPixels(px, 0, w, 0, 0, w, h)
        val paper = paperColor(px, w, h)
        var kept = 0
        for (i in px.indices) {
            val background = px[i] ushr 24 == 0 || distanceSq(px[i], paper) <= THRESHOLD * THRESHOLD
            if (background) px[i] = 0 else kept++
        }
        if (kept < px.size * MIN_FOREGROUND) {
            return Tasks.forException(IllegalStateException("No subject found"))
        }
        val foreground = if (options.foregroundBitmap) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        } else {
            null
        }
        return Tasks.forResult(SubjectSegmentationResult(foreground))
    }

    /** Per-channel median of the outermost rows and columns, as 0xRRGGBB. */
    private fun paperColor(px: IntArray, w: Int, h: Int): Int {
        val border = (0 until w).flatMap { listOf(it, (h - 1) * w + it) } +
            (0 until h).flatMap { listOf(it * w, it * w + w - 1) }
        fun median(shift: Int) = border.map { (px[it] shr shift) and 0xFF }.sorted()[border.size / 2]
        return (median(16) shl 16) or (median(8) shl 8) or median(0)
    }

    private fun distanceSq(a: Int, b: Int): Int {
        val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
        val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
        val db = (a and 0xFF) - (b and 0xFF)
        return dr * dr + dg * dg + db * db
    }

    private companion object {
        /** RGB distance within which a pixel counts as paper. */
        const val THRESHOLD = 60
        /** Share of pixels that must differ from the paper for a subject to count. */
        const val MIN_FOREGROUND = 0.005
    }
}
