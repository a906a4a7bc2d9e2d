/*
 * Gives the app one entry point to its stored children, artworks, characters and stickers, each
 * backed by a DAO from the database, with artwork bitmaps kept as files through the image store.
 * Reads are exposed either as Flows that emit on change or as one-shot suspend queries. Artwork
 * writes pair the two stores: bitmaps are written first and their returned paths are stored in the
 * row, while deletion removes the row and then the files it named.
 */
package io.evtetia.core.data

import android.graphics.Bitmap
import kotlinx.coroutines.flow.Flow

/** Facade over the database and the image store. */
class CrayonRepository(
    private val db: CrayonDatabase,
    private val images: ImageStore,
) {
    /**
     * Each Flow is obtained once when the repository is built and the same instance is handed to
     * every collector.
     */
    val children: Flow<List<ChildEntity>> = db.childDao().observeAll()
    val artworks: Flow<List<ArtworkEntity>> = db.artworkDao().observeAll()
    val characters: Flow<List<CharacterEntity>> = db.characterDao().observeAll()
    val stickers: Flow<List<StickerEntity>> = db.stickerDao().observeAll()

    fun artworksFor(childId: Long): Flow<List<ArtworkEntity>> = db.artworkDao().observeForChild(childId)

    /**
     * Surrounding spaces are dropped before storing, so "  Ada " is saved as "Ada"; the result is
     * the Long returned by the DAO insert.
     */
    suspend fun addChild(name: String, birthDateMs: Long?): Long =
        db.childDao().insert(ChildEntity(name = name.trim(), birthDateMs = birthDateMs))

    suspend fun updateChild(child: ChildEntity) {
        db.childDao().update(child)
    }

    suspend fun deleteChild(child: ChildEntity) {
        db.childDao().delete(child)
    }

    suspend fun childCount(): Int = db.childDao().count()

    suspend fun addArtwork(
        childId: Long,
        title: String?,
        original: Bitmap,
        cutout: Bitmap?,
        palette: List<Int>,
    ): Long {
        // The files are written before the insert because the row needs their paths; if the insert
        // then throws, the written files are not removed here.
        val originalPath = images.saveOriginal(original)
        val cutoutPath = cutout?.let { images.saveCutout(it) }
        // A title of "   " trims to empty and is stored as null, and a palette of [1, 2, 3]
        // becomes "1,2,3" (an empty list gives "").
        return db.artworkDao().insert(
            ArtworkEntity(
                childId = childId,
                title = title?.trim()?.takeIf { it.isNotBlank() },
                createdAt = System.currentTimeMillis(),
                originalPath = originalPath,
                cutoutPath = cutoutPath,
                paletteCsv = palette.joinToString(","),
            )
        )
    }

    suspend fun updateArtwork(artwork: ArtworkEntity) {
        db.artworkDao().update(artwork)
    }

    suspend fun toggleFavorite(artwork: ArtworkEntity) {
        // The whole passed copy is written back with only the favorite flag inverted, so every
        // other field comes from the caller's copy.
        db.artworkDao().update(artwork.copy(favorite = !artwork.favorite))
    }

    suspend fun deleteArtwork(artwork: ArtworkEntity) {
        db.artworkDao().delete(artwork)
        // All three paths, including any null ones, are passed together after the row is gone.
        images.delete(artwork.originalPath, artwork.cutoutPath, artwork.coloringPath)
    }

    suspend fun artwork(id: Long): ArtworkEntity? = db.artworkDao().byId(id)

    suspend fun artworkCount(): Int = db.artworkDao().count()

    suspend fun artworkTimes(): List<Long> = db.artworkDao().allCreatedTimes()

    suspend fun coloringCount(): Int = db.artworkDao().coloringCount()

    /** Latest favorite, falling back to the latest artwork — for the home-screen widget. */
    suspend fun widgetArtwork(): ArtworkEntity? =
        db.artworkDao().latestFavorite() ?: db.artworkDao().latest()

    /** Stores a colouring page for an artwork and records its path. */
    suspend fun saveColoringPage(artwork: ArtworkEntity, page: Bitmap): ArtworkEntity {
        val path = images.saveColoring(page)
        // The returned copy carries the new path, so callers should use it rather than their old
        // instance.
        val updated = artwork.copy(coloringPath = path)
        db.artworkDao().update(updated)
        return updated
    }

    // --- characters -----------------------------------------------------

    suspend fun upsertCharacter(character: CharacterEntity): Long = db.characterDao().upsert(character)

    /**
     * Updates [existing] in place (same id) or creates a new character when it is null. The name
     * is trimmed, the powers stored comma-joined and a blank story as null.
     */
    suspend fun saveCharacter(
        artworkId: Long,
        name: String,
        powers: List<String>,
        story: String,
        voiceFilePath: String?,
        existing: CharacterEntity?,
    ): Long = db.characterDao().upsert(
        (existing ?: CharacterEntity(artworkId = artworkId, name = "")).copy(
            artworkId = artworkId,
            name = name.trim(),
            powersCsv = powers.joinToString(","),
            story = story.takeIf { it.isNotBlank() },
            voicePath = voiceFilePath,
        ),
    )

    /**
     * Looks up the character by its artwork id rather than its own id.
     */
    suspend fun characterFor(artworkId: Long): CharacterEntity? = db.characterDao().forArtwork(artworkId)

    suspend fun deleteCharacter(character: CharacterEntity) {
        db.characterDao().delete(character)
    }

    suspend fun characterCount(): Int = db.characterDao().count()

    // --- stickers -------------------------------------------------------

    suspend fun grantSticker(key: String) {
        // Only the key is set; any other sticker fields keep their defaults.
        db.stickerDao().insert(StickerEntity(key = key))
    }

    suspend fun earnedStickerKeys(): List<String> = db.stickerDao().earnedKeys()
}
