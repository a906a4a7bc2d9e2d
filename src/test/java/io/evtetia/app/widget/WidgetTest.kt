/*
 * Tests the home-screen widget. App start must leave one daily periodic refresh. The refresh
 * worker, run directly, must fill a freshly bound widget with the latest favourite drawing, else
 * the latest drawing, else a text hint that opens MainActivity.
 */
package io.evtetia.app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import io.evtetia.app.*
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    @After fun tearDown() = forgetAppSingletons()

    @Test
    fun startLeavesOneDailyRefreshAndASecondStartKeepsIt() {
        // The unique work must hold exactly one entry, both after the startup run and after
        // onCreate is called again.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("crayonkit_widget_refresh").get().single()
        val first = work()
        (app as CrayonApp).onCreate()
        val again = work()
        // The second start keeps the same work id, still unfinished, repeating every 86_400_000
        // ms, which is 24 hours.
        assertEquals(listOf(first.id, false, 86_400_000L), listOf(again.id, again.state.isFinished, again.periodicityInfo?.repeatIntervalMillis))
    }

    @Test
    fun widgetShowsLatestFavouriteElseLatestElseHintAndOpensTheApp() {
        val e = Executor { it.run() }
        // Hand-built parameters with an executor that runs each task inline; the two trailing
        // lambdas throw if the worker ever calls them.
        val p = WorkerParameters(UUID.randomUUID(), Data.EMPTY, listOf(), WorkerParameters.RuntimeExtras(), 0, 0, e, Dispatchers.Default,
            WorkManagerTaskExecutor(e), Configuration.Builder().build().workerFactory, { _, _, _ -> TODO() }, { _, _, _ -> TODO() })
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        val cn = ComponentName(app, ArtWidgetReceiver::class.java)
        // Flattens a view tree depth-first, each parent before its children.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: listOf())
        // Each case on a newly placed widget: a running Glance session keeps what it first read.
        fun place(id: Int, update: () -> Unit): List<View> {
            awm.addBoundWidget(id, AppWidgetProviderInfo().apply { provider = cn; minWidth = 300; minHeight = 300 })
            update()
            // Polls up to 40 times until a view exists for the id, each time advancing the main
            // looper 250 ms and sleeping 20 ms of real time.
            repeat(40) { if (awm.getViewFor(id) == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)).also { Thread.sleep(20) } }
            return all(awm.getViewFor(id))
        }
        fun refresh() = assertEquals(ListenableWorker.Result.success(), runBlocking { WidgetRefreshWorker(app, p).doWork() })
        fun picture(id: Int) = place(id, ::refresh).firstNotNullOf { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap }.let { it.width to it.height }

        // With no drawings, a plain update broadcast renders only the hint text.
        val hint = place(1) { app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn).putExtra(EXTRA_APPWIDGET_IDS, intArrayOf(1))) }
        assertEquals("Snap a masterpiece in CrayonKit!", "${hint.filterIsInstance<TextView>().single().text}")
        hint.first { it.hasOnClickListeners() }.performClick()
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(app).nextStartedActivity.component)
        // The 5 ms sleep keeps the two creation times apart, so b, at 60 x 40, is the latest and
        // is shown first.
        val older = seedArtwork("a", bitmap = drawing(100, 80)).also { Thread.sleep(5) }
        seedArtwork("b", bitmap = drawing(60, 40))
        assertEquals(60 to 40, picture(2))
        // Once the older 100 x 80 drawing is a favourite, it wins over the newer one.
        runBlocking { graph.repository.toggleFavorite(graph.repository.artwork(older)!!) }
        assertEquals(100 to 80, picture(3))
    }
}
