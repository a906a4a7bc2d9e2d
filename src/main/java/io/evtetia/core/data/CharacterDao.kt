/*
 * Room queries for the characters table: a newest-first Flow ordered by firstAppearanceAt, a
 * lookup by artwork, a count, and upsert and delete.
 */
package io.evtetia.core.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CharacterDao {
    @Query("SELECT * FROM characters ORDER BY firstAppearanceAt DESC")
    fun observeAll(): Flow<List<CharacterEntity>>

    @Query("SELECT * FROM characters WHERE artworkId = :artworkId")
    suspend fun forArtwork(artworkId: Long): CharacterEntity?

    @Query("SELECT COUNT(*) FROM characters")
    suspend fun count(): Int

    /**
     * On a key clash the old row is replaced instead of the insert failing; the call returns the
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(character: CharacterEntity): Long

    @Delete
    suspend fun delete(character: CharacterEntity)
}
