/*
 * Drives the main screens end to end through MainActivity. Each test seeds rows through the
 * repository, acts through small tap and type helpers, then checks both the screen and the
 * database. The waiting helpers allow 15 s and idle the main looper before each check, so posted
 * work settles first.
 */
package io.evtetia.app.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import io.evtetia.app.*
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScreensTest {
    @get:Rule val c = createAndroidComposeRule<MainActivity>()
    @After fun end() = forgetAppSingletons()
    private val r get() = graph.repository
    private fun <T> db(f: suspend () -> T) = runBlocking { f() }
    private fun until(f: () -> Boolean) = c.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); f() }
    private fun has(t: String) = c.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun icon(d: String) = until { c.onAllNodesWithContentDescription(d).fetchSemanticsNodes().isNotEmpty() }
    private fun shows(t: String) = until { has(t) }
    private fun gone(t: String) = until { !has(t) }
    private fun tap(t: String) { c.onAllNodesWithText(t)[0].performClick(); c.waitForIdle() }
    private fun type(f: String, s: String) = c.onNodeWithText(f).performTextInput(s)
    /**
     * Restricts the match to a dialog's descendants, since the same word, such as "Delete", also
     * sits on the screen beneath.
     */
    private fun inDialog(t: String) = c.onNode(hasText(t) and hasAnyAncestor(isDialog())).performClick()

    @Test fun artists() {
        tap("Settings")
        val add = c.onNodeWithText("Add artist").assertIsNotEnabled()
        type("Artist's name", "Ada"); type("Birth year", "2019"); add.performClick()
        shows("Born 2019"); until { c.onAllNodesWithText("Ada").fetchSemanticsNodes().size == 1 }
        type("Artist's name", "Bo"); add.performClick()
        // A second artist on a free plan opens the one-artist paywall instead of being saved, so
        // the count below stays at 1.
        shows("Free covers one artist. Forever covers the whole crew.")
        tap("Not now"); gone("Not now")
        c.onNodeWithText("Bo").assertExists(); assertEquals(1, db { r.childCount() })
        seedArtwork("Sun"); tap("Delete"); gone("Ada")
        assertEquals(0, db { r.childCount() + r.artworkCount() })
        seedArtwork("Sun"); seedArtwork("Moon", "Cy"); shows("Cy")
        tap("Delete all data"); shows("This deletes every story and drawing. There's no undo.")
        // Opening the confirmation deletes nothing yet; only the dialog's Delete clears both
        // artists and their drawings.
        assertEquals(2, db { r.childCount() })
        inDialog("Delete"); until { db { r.childCount() + r.artworkCount() } == 0 }
    }

    @Test fun gallery() {
        // Gives local midnight of a date as epoch millis. Born 15 June 2019, a drawing dated 9
        // June 2024 is six days short of the fifth birthday, hence "age 4".
        fun ms(y: Int, m: Int, d: Int) = LocalDate.of(y, m, d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        db { r.addChild("Ada", ms(2019, 6, 15)) }
        val id = seedArtwork("Red Sun")
        db { r.updateArtwork(r.artwork(id)!!.copy(createdAt = ms(2024, 6, 9))) }
        // The "Everyone" chip is absent while there is one artist and appears once a second artist
        // is seeded.
        tap("Gallery"); shows("Ada · age 4 · June 2024"); assertFalse(has("Everyone"))
        seedArtwork("Blue Moon", "Bo"); shows("Everyone")
        tap("Bo"); gone("Red Sun"); c.onNodeWithText("Blue Moon").assertExists()
        tap("Everyone"); shows("Red Sun")
        // The query "  rED " still finds "Red Sun", so search ignores surrounding spaces and
        // letter case.
        type("Search titles", "  rED "); gone("Blue Moon"); c.onNodeWithText("Red Sun").assertExists()
        c.onNodeWithContentDescription("Favorite").performClick(); icon("Unfavorite")
        assertTrue(db { r.artwork(id)!!.favorite })
        c.onNodeWithContentDescription("Unfavorite").performClick(); icon("Favorite")
        val a = db { r.artwork(id)!! }
        assertFalse(a.favorite)
        c.onNodeWithContentDescription("Delete").performClick(); shows("Delete this artwork?")
        assertNotNull(db { r.artwork(id) })
        inDialog("Delete"); gone("Red Sun")
        // The delete counts as done only when the row and both image files, original and cutout,
        // are gone.
        until { db { r.artwork(id) } == null && listOf(a.originalPath, a.cutoutPath!!).none { File(it).exists() } }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun artBook() {
        repeat(5) { seedArtwork("Art $it") }; seedArtwork("Moon", "Bo")
        // Five drawings for Ada plus one for Bo give six; picking Ada below narrows the book to
        // five.
        tap("Book"); shows("6 masterpieces in this book")
        tap("Build the PDF — Forever feature"); shows("The art-book PDF comes with CrayonKit Forever.")
        tap("Not now"); gone("Not now"); reportPurchase()
        tap("Ada"); tap("4 per page"); tap("US Letter"); shows("5 masterpieces in this book")
        tap("Build & share the PDF")
        val (share, file) = awaitShare(c)
        assertEquals(
            listOf(Intent.ACTION_CHOOSER, "application/pdf", "content", "io.evtetia.crayon.fileprovider", file.name, "%PDF"),
            share + String(file.readBytes(), 0, 4),
        )
        // US Letter is 612 x 792 points, and each of the three pages must have that media box.
        Loader.loadPDF(file).use { pdf ->
            assertEquals(List(3) { 612f to 792f }, pdf.pages.map { it.mediaBox.width to it.mediaBox.height })
            // The cover's corner is BookBuilder's paper, #F3E9E2.
            val paper = PDFRenderer(pdf).renderImage(0).getRGB(20, 20)
            // Takes red, green and blue out of the packed RGB by shifts of 16, 8 and 0, allowing
            // each channel to be off by up to 6.
            assertTrue(listOf(16 to 0xF3, 8 to 0xE9, 0 to 0xE2).all { (shift, v) -> abs((paper shr shift and 0xFF) - v) <= 6 })
        }
    }

    @Test fun paywall() {
        tap("Settings"); tap("Unlock CrayonKit Forever"); shows("Everything, unlocked, once.")
        // Both purchase buttons stay disabled in this run; the test checks only that the sheet
        // opens and that Not now closes it.
        c.onNodeWithText("Unlock everything").assertIsNotEnabled()
        c.onNodeWithText("Monthly plan").assertIsNotEnabled()
        tap("Not now"); gone("Everything, unlocked, once.")
    }
}
