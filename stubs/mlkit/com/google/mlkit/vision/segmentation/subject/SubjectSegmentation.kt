// Stand-in for ML Kit subject segmentation, which no registry here serves: only the members the
// app calls, backed by SubjectSegmenter's own paper-colour keying.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap

object SubjectSegmentation {
    @JvmStatic
    fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter(options)
}

class SubjectSegmenterOptions private constructor(internal val foregroundBitmap: Boolean) {
    class Builder {
        private var foregroundBitmap = false

        fun enableForegroundBitmap(): Builder = apply { foregroundBitmap = true }

        fun build(): SubjectSegmenterOptions = SubjectSegmenterOptions(foregroundBitmap)
    }
}

/** [foregroundBitmap] is null unless the options enabled it. */
class SubjectSegmentationResult internal constructor(val foregroundBitmap: Bitmap?)
