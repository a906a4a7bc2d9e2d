/*
 * Runs loadBitmap on the picture Uri, then hands its result, with the caller's scope and shared
 * Compose state holders, to handleBitmap; both steps run in order within this one suspend call.
 */
package io.evtetia.app.ui.studio

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import io.evtetia.app.AppGraph
import io.evtetia.engine.capture.CaptureAnalysis

import kotlinx.coroutines.CoroutineScope

internal suspend fun studioTakePhotoProcessing(
    context: Context, uri: Uri, scope: CoroutineScope,
    processing: MutableState<Boolean>, graph: AppGraph,
    analysis: MutableState<CaptureAnalysis?>, confetti: MutableLongState,
    status: MutableState<String?>,
) {
    val bmp = loadBitmap(context, uri)
    handleBitmap(scope, processing, graph, analysis, confetti, status, bmp)
}
