package io.evtetia.core.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A child whose drawings are kept. */
@Entity(tableName = "children")
data class ChildEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    /** Epoch millis of the child's birth date. */
    val birthDateMs: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
