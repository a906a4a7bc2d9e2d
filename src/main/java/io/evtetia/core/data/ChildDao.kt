/*
 * Room queries for the children table: a newest-first Flow of all children, a count, and insert,
 * update and delete.
 */
package io.evtetia.core.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ChildDao {
    @Query("SELECT * FROM children ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<ChildEntity>>

    @Query("SELECT COUNT(*) FROM children")
    suspend fun count(): Int

    @Insert
    suspend fun insert(child: ChildEntity): Long

    @Update
    suspend fun update(child: ChildEntity)

    /**
     * Deleting a child also deletes its artworks through their cascading foreign key.
     */
    @Delete
    suspend fun delete(child: ChildEntity)
}
