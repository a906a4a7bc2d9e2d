/*
 * Declares the Room database over the four entity tables at schema version 1 and hands out one
 * shared instance through get, which callers use to reach each table's DAO.
 */
package io.evtetia.core.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        ChildEntity::class,
        ArtworkEntity::class,
        CharacterEntity::class,
        StickerEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class CrayonDatabase : RoomDatabase() {
    abstract fun childDao(): ChildDao
    abstract fun artworkDao(): ArtworkDao
    abstract fun characterDao(): CharacterDao
    abstract fun stickerDao(): StickerDao

    companion object {
        @Volatile private var instance: CrayonDatabase? = null

        fun get(context: Context): CrayonDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CrayonDatabase::class.java,
                    "crayon.db",
                ).build().also { instance = it }
            }
    }
}
