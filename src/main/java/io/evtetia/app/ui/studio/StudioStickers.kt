package io.evtetia.app.ui.studio

import io.evtetia.app.AppGraph
import io.evtetia.engine.funkit.StickerRules

/**
 * Grants every sticker the current counts and weekly streak earn. The sticker table does not
 * dedupe keys, so keys already earned are skipped.
 */
internal suspend fun refreshStickers(graph: AppGraph) {
    val repo = graph.repository
    val earned = StickerRules.forCounts(repo.artworkCount(), repo.characterCount(), repo.coloringCount()) +
        StickerRules.forStreak(StickerRules.currentStreakWeeks(repo.artworkTimes()))
    (earned - repo.earnedStickerKeys().toSet()).forEach { repo.grantSticker(it) }
}
