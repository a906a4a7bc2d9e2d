package io.evtetia.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A named friend a drawing has been promoted to.
 * Story, voice and powers are optional.
 */
@Entity(
    tableName = "characters",
    foreignKeys = [
        ForeignKey(
            entity = ArtworkEntity::class,
            parentColumns = ["id"],
            childColumns = ["artworkId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("artworkId")],
)
/**
 * artworkId must name an existing artwork, and deleting that artwork deletes this character.
 * firstAppearanceAt defaults to construction time and orders observeAll newest first.
 */
data class CharacterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val artworkId: Long,
    val name: String,
    /** Comma-separated power tags. */
    val powersCsv: String = "",
    val story: String? = null,
    /** Path to a recorded voice clip, if any. */
    val voicePath: String? = null,
    val firstAppearanceAt: Long = System.currentTimeMillis(),
)
