/*
 * Room access to the stickers table, which returns either a one-shot list of keys or a live list
 * with the newest first.
 */
package io.evtetia.core.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface StickerDao {
    @Query("SELECT `key` FROM stickers")
    suspend fun earnedKeys(): List<String>

    @Query("SELECT * FROM stickers ORDER BY earnedAt DESC")
    fun observeAll(): Flow<List<StickerEntity>>

    /**
     * An insert that conflicts with an existing row is dropped without an error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(sticker: StickerEntity)
}
