/*
 * Checks the free monthly quota, decodes the artwork's original image off the main thread,
 * converts it to line art, stores the page and counts it. The sealed Result lets a caller handle
 * each outcome: the page was made, the quota blocked it, or the artwork or its image could not be
 * loaded.
 */
package io.evtetia.app.ui.funtab

import android.content.Context
import android.graphics.BitmapFactory
import io.evtetia.app.AppGraph
import io.evtetia.app.ui.studio.refreshStickers
import io.evtetia.core.data.ArtworkEntity
import io.evtetia.core.data.CrayonRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import io.evtetia.engine.funkit.ColoringMachine as LineArt

/** Turns an artwork's original picture into a stored coloring page, within the free monthly quota. */
object ColoringMachine {
    sealed interface Result {
        data class Done(val artwork: ArtworkEntity) : Result
        data object Locked : Result
        data object Failure : Result
    }

    suspend fun create(context: Context, repository: CrayonRepository, artworkId: Long): Result {
        val graph = AppGraph.from(context)
        // Premium users skip the quota. A free user at or above the limit gets Locked before any
        // file is read. For example, with a limit of 3 and 3 pages already used this month, the
        // call returns Locked.
        if (!graph.billing.isPremium.value &&
            graph.prefs.coloringUsedThisMonth() >= AppGraph.FREE_COLORING_PER_MONTH
        ) return Result.Locked
        val artwork = repository.artwork(artworkId) ?: return Result.Failure
        // decodeFile returns null for a missing or unreadable file, and that null becomes Failure
        // rather than an exception.
        val source = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(artwork.originalPath) }
            ?: return Result.Failure
        val page = LineArt.toColoringPage(source)
        // The page is counted only after it is saved, so a call that returns Failure or Locked
        // uses none of the quota.
        val updated = repository.saveColoringPage(artwork, page)
        graph.prefs.recordColoringPage()
        // Runs after the page is counted, so 'first_coloring' can be earned.
        refreshStickers(graph)
        return Result.Done(updated)
    }
}
