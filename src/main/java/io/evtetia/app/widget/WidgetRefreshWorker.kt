/*
 * Keeps the artwork widget current by having WorkManager periodically redraw every placed
 * ArtWidget instance.
 */
package io.evtetia.app.widget

import android.content.Context

import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Periodic widget refresher. WorkManager runs this once a day, nudging the
 * Glance widget to re-fetch its artwork.
 */
class WidgetRefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // updateAll reruns provideGlance for each placed instance, so each one reads the
        // repository again; the worker always reports success, whatever data was found.
        ArtWidget().updateAll(applicationContext)
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<WidgetRefreshWorker>(1, TimeUnit.DAYS)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "crayonkit_widget_refresh",
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
