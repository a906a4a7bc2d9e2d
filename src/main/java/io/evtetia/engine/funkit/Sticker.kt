package io.evtetia.engine.funkit

/** A sticker the user can earn. */
data class Sticker(val key: String, val title: String, val emojiHint: String)
