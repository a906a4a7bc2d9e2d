/*
 * Checks the Fun tab. Coloring pages are counted against a monthly free quota kept in prefs, and
 * stickers and the week streak follow from the seeded drawings' dates. The gallery show cycles
 * through the drawings in a full-window dialog. Drawings are seeded through the repository before
 * the tab is opened.
 */
package io.evtetia.app.ui.funtab

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.IntSize
import io.evtetia.app.*
import io.evtetia.engine.funkit.StickerRules
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FunTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = forgetAppSingletons()

    private fun until(c: () -> Boolean) = compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); c() }
    private fun has(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * Seeds the titles in order, sleeping 5 ms between them so their creation times differ. It
     * then opens Fun, waits for the last title and returns the ids in the same order.
     */
    private fun openFun(vararg titles: String) = titles.map { seedArtwork(it).also { Thread.sleep(5) } }
        .also { compose.onAllNodesWithText("Fun")[0].performClick(); until { has(hasText(titles.last())) } }

    @Test
    fun pagesUpToTheFreeQuotaThenThePaywallAndTheStickerShelf() {
        val ids = openFun("Cat", "Dog", "Sun")
        // Cat and Dog one and two weeks back: three weeks in a row.
        val repo = graph.repository
        // 604_800_000 ms is seven days; (2 - i) moves Cat back two weeks and Dog back one.
        runBlocking { for (i in 0..1) repo.updateArtwork(repo.artwork(ids[i])!!.let { it.copy(createdAt = it.createdAt - (2 - i) * 604_800_000L) }) }
        fun page(n: Int) {
            compose.onNodeWithText("Sun").performClick()
            // A page counts as done once prefs report n pages used this month and no indeterminate
            // progress bar remains.
            until { runBlocking { graph.prefs.coloringUsedThisMonth() } == n && !has(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)) }
        }
        page(1)
        compose.onNodeWithText("Print").assertExists()
        val path = runBlocking { repo.artwork(ids[2]) }!!.coloringPath!!
        val png = BitmapFactory.decodeFile(path)
        val px = IntArray(png.width * png.height).also { png.getPixels(it, 0, png.width, 0, 0, png.width, png.height) }
        // Bytes 1 to 3 of a PNG file read "PNG"; the page holds only black and white pixels, and
        // its top-left corner is white.
        assertEquals(listOf("PNG", setOf(Color.BLACK, Color.WHITE), Color.WHITE), listOf(String(File(path).readBytes(), 1, 3), px.toSet(), px[0]))
        val earned = setOf("first_art", "first_coloring", "streak_3")
        for (s in StickerRules.ALL.filter { it.key in earned }) compose.onNodeWithText(s.emojiHint).assertExists()
        // Every sticker not earned shows a lock, so the lock count is the catalogue size minus the
        // three earned.
        compose.onAllNodesWithText("🔒").assertCountEquals(StickerRules.ALL.size - earned.size)
        compose.onNodeWithText("🔥 3-week art streak!").assertExists()
        page(2); page(3)
        // A fourth page in the month opens the paywall and leaves the count at 3.
        compose.onNodeWithText("Sun").performClick()
        until { has(hasText("Free covers three coloring pages a month. Forever colors without limits.")) }
        assertEquals(3, runBlocking { graph.prefs.coloringUsedThisMonth() })
    }

    @Test
    fun galleryShowGoesThroughEachArtworkFullScreenThenCloses() {
        openFun("One", "Two")
        compose.onNode(hasText("Gallery Show") and hasClickAction()).performScrollTo().performClick()
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        assertEquals(IntSize(root.width, root.height), compose.onNode(isDialog()).fetchSemanticsNode().size)
        fun slide() = compose.onAllNodes(hasAnyAncestor(isDialog()) and (hasText("One") or hasText("Two"))).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text][0].text }
        // With auto-advance off, time moves only by advanceTimeBy, so each 4 s step shows exactly
        // one slide.
        compose.mainClock.autoAdvance = false
        val shown = List(3) { slide().also { compose.mainClock.advanceTimeBy(4_000) } }
        // Two, seeded last, comes first, then One, then Two again: the show wraps around.
        assertEquals(listOf(listOf("Two"), listOf("One"), listOf("Two")), shown)
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText("Close").performClick()
        compose.onNode(isDialog()).assertDoesNotExist()
    }
}
