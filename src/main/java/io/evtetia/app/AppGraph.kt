package io.evtetia.app

import android.content.Context
import io.evtetia.core.billing.BillingManager
import io.evtetia.core.data.CrayonDatabase
import io.evtetia.core.data.CrayonRepository
import io.evtetia.core.data.ImageStore
import io.evtetia.core.data.Prefs
import io.evtetia.engine.capture.CapturePipeline

/**
 * Hand-rolled dependency graph holding the app's shared dependencies.
 */
class AppGraph(context: Context) {
    val prefs = Prefs(context)
    private val db = CrayonDatabase.get(context)
    val images = ImageStore(context)
    val repository = CrayonRepository(db, images)
    /**
     * Every premium status billing reports is cached in prefs, which is initialized first.
     */
    val billing: BillingManager = BillingManager(context) { premium -> prefs.setPremiumCached(premium) }
    val capturePipeline = CapturePipeline()

    companion object {
        /** Free tier: max artists (children). */
        const val FREE_CHILD_LIMIT = 1
        /** Free tier: max total artworks in the gallery. */
        const val FREE_ARTWORK_LIMIT = 50
        /** Free tier: coloring conversions per month. */
        const val FREE_COLORING_PER_MONTH = 3

        /** FileProvider authority. */
        const val FILE_AUTHORITY = "io.evtetia.crayon.fileprovider"

        // Throws ClassCastException if the application context is not a CrayonApp, and fails if
        // called before CrayonApp.onCreate sets graph.
        fun from(context: Context): AppGraph =
            (context.applicationContext as CrayonApp).graph
    }
}
