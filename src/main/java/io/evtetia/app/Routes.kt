/*
 * Holds string constants naming each navigation destination the app routes to.
 */
package io.evtetia.app

/** Navigation route names. */
object Routes {
    const val BOOK = "book"
    const val GALLERY = "gallery"
    const val SETTINGS = "settings"

    const val STUDIO = "studio"
    const val CHARACTERS = "characters"
    const val FUN = "fun"
}
