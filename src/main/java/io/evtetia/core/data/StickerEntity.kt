/*
 * Room row for one sticker: id 0 lets Room assign it, and earnedAt defaults to when the object is
 * built.
 */
package io.evtetia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stickers")
data class StickerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val key: String,
    val earnedAt: Long = System.currentTimeMillis()
)
