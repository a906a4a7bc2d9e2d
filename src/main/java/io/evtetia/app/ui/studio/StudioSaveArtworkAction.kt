/*
 * Stores an analysed capture as artwork for one child, then clears the studio state and signals
 * success.
 */
package io.evtetia.app.ui.studio

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import io.evtetia.app.AppGraph
import io.evtetia.engine.capture.CaptureAnalysis

internal class StudioSaveArtworkAction(
    private val graph: AppGraph,
    private val childId: Long,
    private val analysis: CaptureAnalysis,
    private val title: MutableState<String>,
    private val analysisState: MutableState<CaptureAnalysis?>,
    private val confetti: MutableLongState,
    private val status: MutableState<String?>,
) {
    suspend operator fun invoke() {
        graph.repository.addArtwork(
            childId = childId,
            title = title.value,
            original = analysis.original,
            cutout = analysis.cutout,
            palette = analysis.palette,
        )
        // Called only after addArtwork returns, so it works against the updated repository.
        refreshStickers(graph)
        // Clearing the analysis drops the shown capture; writing the current time to confetti
        // gives it a new value on each save.
        analysisState.value = null
        title.value = ""
        confetti.longValue = System.currentTimeMillis()
        status.value = "Saved! Another masterpiece in the gallery."
    }
}
