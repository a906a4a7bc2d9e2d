package io.evtetia.engine.funkit

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

object StickerRules {

    val ALL = listOf(
        Sticker("first_art", "First masterpiece!", "🎨"),
        Sticker("ten_art", "10 masterpieces!", "🌟"),
        Sticker("twentyfive_art", "25 masterpieces!", "🏆"),
        Sticker("fifty_art", "Gallery of 50!", "👑"),
        Sticker("first_character", "First character born!", "🦸"),
        Sticker("five_characters", "A whole squad!", "🎭"),
        Sticker("first_coloring", "Coloring Machine engineer!", "🖍️"),
        Sticker("streak_3", "3-week art streak!", "🔥"),
        Sticker("streak_5", "5-week art streak!", "🚀"),
    )

    /** Milestone stickers earned from raw counts. */
    fun forCounts(artworks: Int, characters: Int, coloringPages: Int): Set<String> {
        val earned = mutableSetOf<String>()
        // The thresholds are cumulative, so 50 artworks earn all four art stickers.
        if (artworks >= 1) earned += "first_art"
        if (artworks >= 10) earned += "ten_art"
        if (artworks >= 25) earned += "twentyfive_art"
        if (artworks >= 50) earned += "fifty_art"
        if (characters >= 1) earned += "first_character"
        if (characters >= 5) earned += "five_characters"
        if (coloringPages >= 1) earned += "first_coloring"
        return earned
    }

    /**
     * Current consecutive-week streak (US week fields) ending at the most recent activity.
     * [artworkTimesMs] = creation timestamps (epoch millis). Returns 0 if empty.
     */
    fun currentStreakWeeks(artworkTimesMs: List<Long>, zone: ZoneId = ZoneId.systemDefault()): Int {
        if (artworkTimesMs.isEmpty()) return 0
        // US week fields start weeks on Sunday. Week-based year keeps days near year end in the
        // week they fall in.
        val weekFields = WeekFields.of(Locale.US)
        val weeks = artworkTimesMs
            .map { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
            .map { it.get(weekFields.weekBasedYear()) * 100 + it.get(weekFields.weekOfWeekBasedYear()) }
            .toSortedSet()
        val ordered = weeks.toList() // ascending
        // Walk back from the most recent week while weeks are consecutive.
        var streak = 1
        for (i in ordered.size - 1 downTo 1) {
            if (consecutive(ordered[i - 1], ordered[i])) streak++ else break
        }
        return streak
    }

    private fun consecutive(earlier: Int, later: Int): Boolean {
        // weeks encoded as year*100 + weekOfYear
        if (later == earlier + 1) return true
        val a = earlier / 100; val b = later / 100
        val wa = earlier % 100; val wb = later % 100
        // A year boundary counts only when that year's last week (52 or 53) is followed by week 1.
        return b == a + 1 && wb == 1 && wa.toLong() == WeekFields.of(Locale.US).weekOfWeekBasedYear().rangeRefinedBy(LocalDate.of(a, 7, 1)).maximum
    }

    /** Streak-based stickers from the current streak length. */
    fun forStreak(weeks: Int): Set<String> = buildSet {
        // Five or more weeks earns both streak stickers.
        if (weeks >= 3) add("streak_3")
        if (weeks >= 5) add("streak_5")
    }
}
