/*
 * Room queries for the artworks table: two Flows give whole lists newest first and emit again when
 * the table changes, while suspend calls cover single lookups, counts, and insert, update and
 * delete.
 */
package io.evtetia.core.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ArtworkDao {
    @Query("SELECT * FROM artworks ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<ArtworkEntity>>

    @Query("SELECT * FROM artworks WHERE childId = :childId ORDER BY createdAt DESC")
    fun observeForChild(childId: Long): Flow<List<ArtworkEntity>>

    @Query("SELECT * FROM artworks WHERE id = :id")
    suspend fun byId(id: Long): ArtworkEntity?

    @Query("SELECT COUNT(*) FROM artworks")
    suspend fun count(): Int

    /**
     * Counts only artworks that have a coloring page; rows with a null coloringPath are skipped.
     */
    @Query("SELECT COUNT(*) FROM artworks WHERE coloringPath IS NOT NULL")
    suspend fun coloringCount(): Int

    /**
     * Sorted oldest first, unlike the other ordered queries; an empty table gives an empty list.
     */
    @Query("SELECT createdAt FROM artworks ORDER BY createdAt ASC")
    suspend fun allCreatedTimes(): List<Long>

    /**
     * Returns null when the table has no rows.
     */
    @Query("SELECT * FROM artworks ORDER BY createdAt DESC LIMIT 1")
    suspend fun latest(): ArtworkEntity?

    @Query("SELECT * FROM artworks WHERE favorite = 1 ORDER BY createdAt DESC LIMIT 1")
    suspend fun latestFavorite(): ArtworkEntity?

    @Insert
    suspend fun insert(artwork: ArtworkEntity): Long

    @Update
    suspend fun update(artwork: ArtworkEntity)

    @Delete
    suspend fun delete(artwork: ArtworkEntity)
}
