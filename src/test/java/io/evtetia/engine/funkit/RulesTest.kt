/*
 * Pins down StickerRules' count and streak thresholds, its week-streak counting and the gallery
 * caption, all as plain JVM tests. ms turns an ISO date into epoch millis at local noon, which
 * keeps each instant inside its calendar day in the system zone. streak feeds such dates to
 * currentStreakWeeks.
 */
package io.evtetia.engine.funkit

import io.evtetia.app.ui.gallery.caption
import io.evtetia.core.data.ArtworkEntity
import io.evtetia.core.data.ChildEntity
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    private fun ms(d: String) = LocalDate.parse(d).atStartOfDay(ZoneId.systemDefault()).plusHours(12).toInstant().toEpochMilli()
    private fun streak(vararg d: String) = StickerRules.currentStreakWeeks(d.map(::ms))
    /**
     * Listed in unlock order, so art.take(k) is the set expected once k thresholds are passed.
     */
    private val art = listOf("first_art", "ten_art", "twentyfive_art", "fifty_art")

    @Test fun countThresholds() {
        // Pairs of art count to stickers earned: thresholds fall at 1, 10, 25 and 50, so 9 still
        // earns one sticker and 10 earns two.
        listOf(0 to 0, 1 to 1, 9 to 1, 10 to 2, 24 to 2, 25 to 3, 49 to 3, 50 to 4).forEach { (n, k) ->
            assertEquals("$n", art.take(k).toSet(), StickerRules.forCounts(n, 0, 0))
        }
        // Characters unlock stickers at 1 and 5, so 4 characters earn only the first.
        assertEquals(setOf("first_character"), StickerRules.forCounts(0, 4, 0))
        assertEquals(setOf("first_character", "five_characters"), StickerRules.forCounts(0, 5, 0))
        assertEquals(setOf("first_coloring"), StickerRules.forCounts(0, 0, 1))
    }

    @Test fun streakOverConsecutiveUsWeeksEndsAtAGap() {
        assertEquals(0, streak())
        // Saturday, then Sunday: one ISO week, two US weeks.
        assertEquals(2, streak("2024-06-08", "2024-06-09"))
        // 2 June 2024 is a Sunday. The dates fall in the US weeks starting 2, 9 and 16 June, with
        // the 2nd and the 5th sharing a week, which gives 3.
        assertEquals(3, streak("2024-06-02", "2024-06-05", "2024-06-12", "2024-06-16"))
        // The missing week of 16 June breaks the run, and only the 23 June week counts. Counting
        // runs back from the latest date, not from today, or these 2024 dates would give 0.
        assertEquals(1, streak("2024-06-02", "2024-06-09", "2024-06-23"))
        // The earlier 5 May date is cut off by the gap, leaving the weeks of 9 and 16 June.
        assertEquals(2, streak("2024-05-05", "2024-06-09", "2024-06-16"))
        // A streak of 5 earns both streak stickers, while 2 earns none.
        assertEquals(listOf(setOf(), setOf("streak_3"), setOf("streak_3", "streak_5")), listOf(2, 3, 5).map(StickerRules::forStreak))
    }

    @Test fun streakCrossesTheYear() {
        assertEquals(2, streak("2023-12-24", "2024-01-02")) // week 52 of 2023, week 1 of 2024
        assertEquals(2, streak("2022-12-25", "2023-01-01")) // week 53 of 2022, week 1 of 2023
        assertEquals(1, streak("2022-12-18", "2023-01-01")) // week 52, week 53 skipped
    }

    @Test fun captionTakesTheAgeAtTheArtworksDate() {
        // The artwork is dated 9 June 2024.
        val a = ArtworkEntity(childId = 1, createdAt = ms("2024-06-09"), originalPath = "")
        fun c(b: String) = caption(a, ChildEntity(name = "Ada", birthDateMs = ms(b)))
        // Trace: born 10 June 2018 is still 5 the day before the birthday; born 9 June 1999 is
        // exactly 25; born 1998 would be 26 and the age is dropped; a birth after the artwork
        // drops the age; with no child only the month and year remain.
        assertEquals(listOf("Ada · age 5 · June 2024", "Ada · age 25 · June 2024", "Ada · June 2024", "Ada · June 2024", "June 2024"),
            listOf(c("2018-06-10"), c("1999-06-09"), c("1998-06-09"), c("2025-06-10"), caption(a, null)))
    }
}
