/*
 * Exercises the repository from graph under Robolectric, covering several behaviours. Deleting an
 * artwork or a child removes what hangs off it, and favourites decide which artwork the widget
 * shows. A character save first inserts and then edits the same row, and the prefs colouring
 * counter adds up within a month. Each test runs its suspend calls inside runBlocking, and
 * forgetAppSingletons runs after every test.
 */
package io.evtetia.core.data

import io.evtetia.app.*
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    @After fun end() = forgetAppSingletons()
    /**
     * A getter, not a stored field, so each use reads graph.repository anew instead of keeping the
     * instance seen when the test object was built.
     */
    private val r get() = graph.repository

    @Test fun deletedArtworkTakesItsFiles() = runBlocking {
        val a = r.saveColoringPage(r.artwork(seedArtwork("Sun"))!!, drawing())
        val f = listOfNotNull(a.originalPath, a.cutoutPath, a.coloringPath).map(::File)
        // Size 3 only holds if none of the three paths was null, because listOfNotNull drops
        // nulls.
        assertTrue(f.size == 3 && f.all { it.exists() })
        r.deleteArtwork(a)
        assertTrue(r.artwork(a.id) == null && f.none { it.exists() })
    }

    @Test fun deletingChildTakesItsArtworksAndCharacters() = runBlocking {
        // The one-argument seed must belong to Ada: deleting Ada is expected to leave one artwork
        // (Moon) and no characters.
        val id = seedArtwork("Sun"); seedArtwork("Moon", "Bo")
        r.saveCharacter(id, "Zap", emptyList(), "", null, null)
        r.deleteChild(r.children.first().single { it.name == "Ada" })
        assertEquals(listOf(1, 0), listOf(r.artworkCount(), r.characterCount()))
    }

    @Test fun favoriteFlipsAndLeadsTheWidget() = runBlocking {
        // The 5 ms gap keeps the two creation times apart, so New is strictly the latest.
        val old = seedArtwork("Old"); delay(5); val new = seedArtwork("New")
        suspend fun fav(id: Long) = r.toggleFavorite(r.artwork(id)!!)
        assertEquals(new, r.widgetArtwork()!!.id)
        // Trace: with no favourites the newest leads; favouring Old puts it first; favouring New
        // too makes the newer favourite lead; unfavouring New hands the lead back to Old.
        fav(old); assertTrue(r.artwork(old)!!.favorite); assertEquals(old, r.widgetArtwork()!!.id)
        fav(new); assertEquals(new, r.widgetArtwork()!!.id)
        fav(new); assertFalse(r.artwork(new)!!.favorite); assertEquals(old, r.widgetArtwork()!!.id)
    }

    @Test fun saveCharacterInsertsThenEditsThatRow() = runBlocking {
        val a = seedArtwork("Sun")
        // Expected row: name trimmed to Zap, powers joined as "fly,fast" with no spaces, and a
        // blank story stored as null.
        r.saveCharacter(a, "  Zap ", listOf("fly", "fast"), "  ", null, null)
        val c = r.characterFor(a)!!
        assertEquals(listOf("Zap", "fly,fast", null), listOf(c.name, c.powersCsv, c.story))
        // Passing the loaded row c as the last argument edits it rather than inserting a second
        // one.
        r.saveCharacter(a, "Zapper", listOf("fly"), "A tale", "/v.m4a", c)
        // Equality with c.copy shows the id and every untouched field survive, and single() shows
        // there is still one row.
        assertEquals(c.copy(name = "Zapper", powersCsv = "fly", story = "A tale", voicePath = "/v.m4a"), r.characters.first().single())
    }

    @Test fun coloringCountAddsUpWithinTheMonth() = runBlocking {
        val p = graph.prefs
        // Nothing has been recorded yet this month, so the count starts at 0.
        assertEquals(0, p.coloringUsedThisMonth())
        p.recordColoringPage(); p.recordColoringPage()
        assertEquals(2, p.coloringUsedThisMonth())
    }
}
