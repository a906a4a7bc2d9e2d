package io.evtetia.app

import android.app.Application
import io.evtetia.app.widget.WidgetRefreshWorker

class CrayonApp : Application() {
    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        // Schedule periodic home-screen widget refresh.
        WidgetRefreshWorker.schedule(this)
    }
}
