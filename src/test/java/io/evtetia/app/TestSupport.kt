package io.evtetia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import androidx.work.impl.WorkManagerImpl
import io.evtetia.core.data.CrayonDatabase
import kotlinx.coroutines.flow.first
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: the running app's graph, fresh tables, drawings and Play's purchase call. */
val graph: AppGraph get() = AppGraph.from(ApplicationProvider.getApplicationContext())

/**
 * The app's singletons (the database, the DataStore, WorkManager) outlive a Robolectric test in its
 * JVM, bound to that test's files: call this after each test so the next app starts afresh.
 */
fun forgetAppSingletons() {
    fun clear(owner: Class<*>, field: String, on: Any? = null) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(on, null)
    clear(CrayonDatabase::class.java, "instance")
    val delegate = Class.forName("io.evtetia.core.data.PrefsKt").getDeclaredField("dataStore\$delegate")
        .apply { isAccessible = true }.get(null)
    clear(delegate.javaClass, "INSTANCE", delegate)
    clear(WorkManagerImpl::class.java, "sDelegatedInstance")
    clear(WorkManagerImpl::class.java, "sDefaultInstance")
}

/** A drawing on white paper: a red disc and a blue bar in the middle, [w] x [h] pixels. */
fun drawing(w: Int = 200, h: Int = 160, paper: Int = Color.WHITE): Bitmap =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        val canvas = Canvas(this)
        canvas.drawColor(paper)
        canvas.drawCircle(w * 0.4f, h * 0.5f, h * 0.25f, Paint().apply { color = Color.rgb(220, 40, 40) })
        canvas.drawRect(w * 0.6f, h * 0.3f, w * 0.8f, h * 0.7f, Paint().apply { color = Color.rgb(40, 80, 220) })
    }

fun seedArtwork(title: String?, childName: String = "Ada", bitmap: Bitmap = drawing()): Long = runBlocking {
    val repo = graph.repository
    val child = repo.children.first().firstOrNull { it.name == childName }?.id ?: repo.addChild(childName, null)
    repo.addArtwork(child, title, bitmap, bitmap, listOf(Color.RED))
}

/** What Play's library calls when a purchase changes: a test's own call, never the app's. */
fun reportPurchase(state: Int = 0, product: String = "crayonkit_forever") =
    graph.billing.purchasesListener.onPurchasesUpdated(
        BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
        listOf(Purchase("""{"productId":"$product","purchaseState":$state,"purchaseToken":"t","acknowledged":true}""", "")),
    )

/**
 * Waits for the share sheet that the app starts; gives the chooser's action, the shared type and the
 * stream's scheme, authority and name, with the one file under cache/exports.
 */
fun awaitShare(rule: AndroidComposeTestRule<*, *>): Pair<List<String?>, File> {
    val app = shadowOf(rule.activity.application)
    rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); app.peekNextStartedActivity() != null }
    val chooser = app.nextStartedActivity
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    val file = File(rule.activity.cacheDir, "exports").listFiles()!!.single()
    return listOf(chooser.action, send.type, uri.scheme, uri.authority, uri.lastPathSegment) to file
}
