/*
 * Runs the engine's image code under Robolectric with native graphics on bitmaps built from bands
 * of colour. run hands each suspend call to a worker thread and idles the main looper until it
 * ends. rows builds a bitmap of horizontal colour bands. The tests check
 * PaletteExtractor.topColors, ColoringMachine.toColoringPage and the palette and recrop outcome of
 * CapturePipeline.process.
 */
package io.evtetia.engine

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper.getMainLooper
import io.evtetia.app.drawing
import io.evtetia.engine.capture.CapturePipeline
import io.evtetia.engine.capture.PaletteExtractor
import io.evtetia.engine.funkit.ColoringMachine
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EngineTest {
    // Off the main thread, which is left free for the segmenter's task listeners.
    private fun <T> run(block: suspend () -> T): T {
        // supplyAsync runs the block on the common ForkJoinPool.
        val f = CompletableFuture.supplyAsync { runBlocking { block() } }
        // Without this idling, callbacks posted to the main looper would never run, and the future
        // could stay pending.
        while (!f.isDone) { shadowOf(getMainLooper()).idle(); Thread.sleep(2) }
        // A failure in the block comes back from get wrapped in an ExecutionException.
        return f.get()
    }

    // Rows of each colour, top to bottom, on a w-wide bitmap.
    private fun rows(w: Int, vararg r: Pair<Int, Int>): Bitmap {
        // Each (n, c) pair expands to n full rows of w pixels of colour c.
        val px = r.flatMap { (n, c) -> List(n * w) { c } }.toIntArray()
        // Height is the total band count. For example, 26+13+12+4+9 gives 64 rows in the palette
        // test, so that bitmap is 64×64.
        return Bitmap.createBitmap(px, w, px.size / w, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun paletteSkipsFaintWhiteAndBlackPixelsDominantFirst() {
        // Bands: 26 rows of faint red (alpha 100), 13 near-white, 12 near-black, 4 blue and 9
        // green.
        val bmp = rows(64, 26 to Color.argb(100, 200, 0, 0), 13 to Color.rgb(240, 240, 240),
            12 to Color.rgb(10, 10, 10), 4 to Color.rgb(40, 40, 200), 9 to Color.rgb(40, 200, 40))
        // Only green and blue survive, with green first because it has more rows. The channels
        // come back as 48 and 208 for inputs of 40 and 200, so the results are not the raw pixel
        // values.
        assertEquals(listOf(Color.rgb(48, 208, 48), Color.rgb(48, 48, 208)), run { PaletteExtractor.topColors(bmp) })
        // With nothing usable, the result is a single fixed colour rather than an empty list.
        assertEquals(listOf(0xFFE4573D.toInt()), run { PaletteExtractor.topColors(rows(64, 64 to Color.WHITE)) })
    }

    @Test
    fun coloringPageDrawsEdgesOnlyAndCapsSize() {
        // Eight pixels wide, with four black rows over four white rows, so the boundary lies
        // between rows 3 and 4.
        val edge = run { ColoringMachine.toColoringPage(rows(8, 4 to Color.BLACK, 4 to Color.WHITE)) }
        assertEquals(Color.BLACK, edge.getPixel(4, 3))
        // Both rows 3 and 4 are black, so the line covers both sides of the boundary.
        assertEquals(Color.BLACK, edge.getPixel(4, 4))
        val flat = run { ColoringMachine.toColoringPage(rows(8, 8 to Color.GRAY)) }
        // A flat grey image has no edges, so all 64 pixels come out white.
        assertTrue((0 until 64).all { flat.getPixel(it % 8, it / 8) == Color.WHITE })
        val big = run { ColoringMachine.toColoringPage(rows(4000, 10 to Color.GRAY)) }
        // The 4000×10 input shrinks to 2000×5, which is half size with the same 400:1 shape.
        assertEquals(2000 to 5, big.width to big.height)
    }

    @Test
    fun pipelinePaletteComesFromCutoutElseRecrop() {
        // Cream paper is not skipped as near-white, so it would lead a palette taken from the frame.
        val cream = Color.rgb(200, 190, 160)
        val a = run { CapturePipeline().process(drawing(paper = cream)) }
        assertEquals(false, a.needsRecrop)
        assertTrue(a.cutout != null && a.palette[0] == Color.rgb(208, 48, 48) && Color.rgb(208, 176, 176) !in a.palette)
        // A 50×40 sheet of plain cream paper has no drawing on it, so the expected outcome is a
        // recrop with no cutout.
        val b = run { CapturePipeline().process(rows(50, 40 to cream)) }
        assertTrue(b.needsRecrop)
        assertNull(b.cutout)
    }
}
