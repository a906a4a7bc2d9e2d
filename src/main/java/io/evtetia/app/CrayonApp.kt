package io.evtetia.app

import android.app.Application
import androidx.work.Configuration
import com.google.mlkit.common.sdkinternal.MlKitContext
import io.evtetia.app.widget.WidgetRefreshWorker

class CrayonApp : Application(), Configuration.Provider {
    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        graph = AppGraph(this)
        // ML Kit's InitProvider runs only where a manifest merger added it; InputImage needs it.
        MlKitContext.initializeIfNeeded(this)
        // Schedule periodic home-screen widget refresh.
        WidgetRefreshWorker.schedule(this)
    }

    /**
     * Lets WorkManager initialize on demand where no InitializationProvider ran before onCreate.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
