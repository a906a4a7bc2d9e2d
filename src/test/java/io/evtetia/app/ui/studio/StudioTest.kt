/*
 * Tests the Studio capture flow. A photo comes from a picked file or from the camera through a
 * faked activity result, is cut out, titled and saved, and is then found in the gallery with its
 * palette and first sticker. The tests also cover a blank photo, the free gallery limit and the
 * confetti replay. Each test adds or seeds an artist first, since the capture buttons wait for
 * one.
 */
package io.evtetia.app.ui.studio

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.evtetia.app.MainActivity
import io.evtetia.app.drawing
import io.evtetia.app.forgetAppSingletons
import io.evtetia.app.graph
import io.evtetia.app.seedArtwork
import io.evtetia.app.ui.common.ConfettiBurst
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StudioTest {
    @get:Rule val c = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = forgetAppSingletons()

    private val act get() = shadowOf(c.activity)
    private fun has(m: SemanticsMatcher) = c.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun until(ms: Long = 15_000, f: () -> Boolean) = c.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); f() }
    private fun see(m: SemanticsMatcher) = until { has(m) }

    /** Taps [button] once an artist is selected; [answer] plays the phone's app and returns its result. */
    private fun capture(button: String, answer: (Intent) -> Intent?) {
        see(hasText(button) and isEnabled())
        c.onNodeWithText(button).performClick()
        // The app's request is read with peek, so it stays in the queue, and is answered with
        // RESULT_OK and whatever [answer] builds from it.
        until { act.peekNextStartedActivityForResult() != null }
        val r = act.peekNextStartedActivityForResult()
        act.receiveResult(r.intent, RESULT_OK, answer(r.intent))
        // Cutting out can be slow, so the drawing preview gets 30 s rather than the default 15.
        until(30_000) { has(hasContentDescription("Your drawing")) }
    }

    private fun pick(b: Bitmap) = capture("Pick photo") {
        // Writes the bitmap as a PNG into the cache and answers with its file Uri as the intent's
        // data.
        val f = File(c.activity.cacheDir, "p.png").apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        Intent().setData(Uri.fromFile(f))
    }

    private fun saveAndFindInGallery() {
        c.onNodeWithText("Title").performTextInput("Sun")
        c.onNodeWithText("Save").performScrollTo().performClick()
        see(hasText("Saved!", substring = true))
        c.onNodeWithText("Gallery").performClick()
        see(hasText("Sun"))
        val art = runBlocking { graph.repository.artworks.first().single() }
        assertTrue(art.cutoutPath != null)
        // The drawing's red (220, 40, 40) and blue (40, 80, 220) are stored as (208, 48, 48) and
        // (48, 80, 208); the first two palette entries are pinned to those stored values.
        assertEquals(listOf(Color.rgb(208, 48, 48), Color.rgb(48, 80, 208)), art.paletteCsv.split(",").take(2).map { it.toInt() })
        // Saving one drawing earns only the first_art sticker.
        assertEquals(listOf("first_art"), runBlocking { graph.repository.earnedStickerKeys() })
    }

    private fun addChild() = runBlocking { graph.repository.addChild("Ada", null) }

    @Test
    fun pickedDrawingIsCutOutSavedAndInGallery() {
        addChild()
        pick(drawing())
        c.onNodeWithText("Try a tighter crop", substring = true).assertDoesNotExist()
        saveAndFindInGallery()
    }

    @Test
    fun cameraPhotoIsCutOutSavedAndInGallery() {
        addChild()
        capture("Take photo") { i ->
            assertEquals("content://io.evtetia.crayon.fileprovider/camera/studio.jpg", "${i.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)}")
            File(c.activity.cacheDir, "camera/studio.jpg").outputStream().use { drawing().compress(Bitmap.CompressFormat.JPEG, 100, it) }
            null
        }
        saveAndFindInGallery()
    }

    @Test
    fun plainWhitePhotoAsksForTighterCrop() {
        addChild()
        // An all-white 100 x 80 picture must bring up the tighter-crop hint, which the normal
        // drawing above never shows.
        pick(Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        c.onNodeWithText("Try a tighter crop", substring = true).assertExists()
    }

    @Test
    fun freeUserWithFiftyArtworksGetsPaywallNotCameraOrPicker() {
        // Fifty tiny 4 x 4 drawings fill the free gallery quickly; both buttons then open the
        // limit paywall and start no activity.
        repeat(50) { seedArtwork("a$it", bitmap = drawing(4, 4)) }
        for (b in listOf("Take photo", "Pick photo")) {
            see(hasText(b) and isEnabled())
            c.onNodeWithText(b).performClick()
            see(hasText("The free gallery holds 50 masterpieces."))
            assertNull(act.peekNextStartedActivityForResult())
            c.onNodeWithText("Not now").performClick()
        }
    }

    @Test
    fun confettiPlaysForFirstAndEveryNewTrigger() {
        val t = mutableLongStateOf(5L)
        c.mainClock.autoAdvance = false
        // Replaces the activity's content with a bare ConfettiBurst keyed by t, with the clock
        // paused so time moves only by advanceTimeBy.
        c.runOnUiThread { (c.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).setContent { ConfettiBurst(t.longValue, Modifier.testTag("burst")) } }
        fun drawn() = has(hasTestTag("burst"))
        c.mainClock.advanceTimeBy(100)
        assertTrue(drawn())
        c.mainClock.advanceTimeBy(1200)
        // By 1300 ms the burst has left the tree.
        assertTrue(!drawn())
        // A new key value starts another burst.
        t.longValue = 6L
        c.waitForIdle()
        c.mainClock.advanceTimeBy(100)
        assertTrue(drawn())
    }
}
