/*
 * Wraps an ML Kit subject segmenter in a suspend call: cutout turns the bitmap into an unrotated
 * InputImage, passes it to the shared client, and resumes with the foreground bitmap.
 */
package io.evtetia.engine.capture

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * On-device cutout via ML Kit subject segmentation. Returns the foreground bitmap,
 * or null when segmentation fails.
 */
class Segmenter {

    /**
     * Only the foreground bitmap is requested, which is what cutout reads.
     */
    private val client: SubjectSegmenter = SubjectSegmentation.getClient(
        SubjectSegmenterOptions.Builder().enableForegroundBitmap().build(),
    )

    suspend fun cutout(source: Bitmap): Bitmap? = suspendCancellableCoroutine { cont ->
        val image = InputImage.fromBitmap(source, 0)
        // Failure resumes with null instead of throwing, so both outcomes come back as one
        // nullable result.
        client.process(image)
            .addOnSuccessListener { cont.resume(it.foregroundBitmap) }
            .addOnFailureListener { cont.resume(null) }
    }
}
