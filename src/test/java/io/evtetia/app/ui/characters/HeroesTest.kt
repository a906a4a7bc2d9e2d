package io.evtetia.app.ui.characters

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import io.evtetia.app.*
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeroesTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    @After fun tearDown() = forgetAppSingletons()

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(15_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun dialogClosed() = compose.waitUntil(15_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    private fun field(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextInput(text)
    /** Seeds the drawing "Rocket" and opens its hero editor from the Heroes tab; gives the artwork's id. */
    private fun openRocket() = seedArtwork("Rocket").also {
        compose.onAllNodesWithText("Heroes")[0].performClick()
        waitFor(hasText("Rocket"))
        compose.onNodeWithText("Rocket").performClick()
    }

    @Test
    fun userMakesAHeroWithAVoiceNoteThenEditsIt() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val art = openRocket()
        compose.onNodeWithText("Save hero").assertIsNotEnabled()
        field("What's their name?", "  ")
        compose.onNodeWithText("Save hero").assertIsNotEnabled()
        field("What's their name?", "Blaze")
        tap("Super Speed"); tap("Fire Breath")
        field("Hero story (optional)", "Saves the cat.")
        tap("Record voice (15s)")
        tap("Stop")
        compose.onNodeWithText("Save hero").performClick()
        // The dialog closes once the save returns; until then its own name field reads "Blaze" too.
        dialogClosed()
        waitFor(hasText("Blaze"))
        assertNotNull(runBlocking { graph.repository.characterFor(art) }!!.voicePath)
        // Compose's test rule resumes the editor's load on Room's thread, so its values reach the
        // screen one by one, and on a loaded machine some can miss it; a phone resumes it on the
        // main thread. So the editor is reopened up to three times until all of them show.
        fun edited() = listOf(
            hasText("Edit hero"), hasSetTextAction() and hasText("Blaze"), hasSetTextAction() and hasText("Saves the cat."),
            hasText("Super Speed") and isSelected(), hasText("Fire Breath") and isSelected(), hasText("Invisibility") and isNotSelected(),
        ).all { compose.onAllNodes(it).fetchSemanticsNodes().isNotEmpty() }
        for (attempt in 1..3) {
            compose.onNodeWithText("Blaze").performClick()
            if (runCatching { compose.waitUntil(15_000, ::edited) }.isSuccess) break
            compose.onNodeWithText("Cancel").performClick(); dialogClosed()
        }
        assertTrue(edited())
    }

    /** A phone's recorder refuses stop() when almost nothing has been recorded yet. */
    @Implements(MediaRecorder::class)
    class StopTooSoonRecorder : ShadowMediaRecorder() {
        init { made += this }
        @Implementation public override fun stop(): Unit = throw RuntimeException("stop failed.")
        companion object { val made = mutableListOf<StopTooSoonRecorder>() }
    }

    @Test @Config(shadows = [StopTooSoonRecorder::class])
    fun stopRightAfterRecordStillReleasesTheMicrophone() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openRocket()
        tap("Record voice (15s)")
        tap("Stop")
        waitFor(hasText("Re-record"))
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, StopTooSoonRecorder.made.single().state)
    }

    @Test
    fun freeUsersBadgeIsAWatermarkedPngSharedThroughTheFileProvider() {
        openRocket()
        field("What's their name?", "Blaze")
        tap("Generate identity badge (on-device)")
        val (share, file) = awaitShare(compose)
        val png = BitmapFactory.decodeFile(file.path)
        assertEquals(
            listOf(Intent.ACTION_CHOOSER, "image/png", "content", "io.evtetia.crayon.fileprovider", file.name, "PNG", 1080, 1920),
            share + listOf(String(file.readBytes(), 1, 3), png.width, png.height),
        )
        // The footer line carries the red CrayonKit watermark (a premium card's is ink).
        assertTrue((1800..1870).any { y -> (0 until 1080).any { png.getPixel(it, y) == 0xFFE4573D.toInt() } })
    }
}
