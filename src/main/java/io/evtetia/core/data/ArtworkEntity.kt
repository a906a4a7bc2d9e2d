package io.evtetia.core.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** A captured picture — the original photo plus any derived assets (cutout, coloring page). */
@Entity(
    tableName = "artworks",
    foreignKeys = [
        ForeignKey(
            entity = ChildEntity::class,
            parentColumns = ["id"],
            childColumns = ["childId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("childId")],
)
/**
 * childId must name an existing child or the insert fails, and deleting that child deletes its
 * artworks. An id of 0 lets Room assign one; createdAt has no default.
 */
data class ArtworkEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val childId: Long,
    val title: String? = null,
    val createdAt: Long,
    val capturedAt: Long = System.currentTimeMillis(),
    /** Path to the captured photo. */
    val originalPath: String,
    /** Path to the subject cutout, if one has been made. */
    val cutoutPath: String? = null,
    /** Path to the coloring page, if one has been made. */
    val coloringPath: String? = null,
    /** Comma-separated palette colors. */
    val paletteCsv: String = "",
    val favorite: Boolean = false,
)
