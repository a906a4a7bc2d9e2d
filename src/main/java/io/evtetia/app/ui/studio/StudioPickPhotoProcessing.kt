/*
 * Decodes the photo behind the picked URI with loadBitmap, then hands the bitmap and the shared UI
 * state holders to handleBitmap.
 */
package io.evtetia.app.ui.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import io.evtetia.app.AppGraph
import io.evtetia.engine.capture.CaptureAnalysis
import kotlinx.coroutines.CoroutineScope

/** Loads the picked gallery photo and passes it to handleBitmap. */
internal class StudioPickPhotoProcessing(
    private val context: Context,
    private val uri: Uri,
    private val scope: CoroutineScope,
    private val processing: MutableState<Boolean>,
    private val graph: AppGraph,
    private val analysis: MutableState<CaptureAnalysis?>,
    private val confetti: MutableLongState,
    private val status: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Decoding finishes within this suspend call before handleBitmap is reached; the scope and
        // state holders are only passed along here, not read.
        val source = loadBitmap(context, uri)
        handleBitmap(scope, processing, graph, analysis, confetti, status, source)
    }
}
