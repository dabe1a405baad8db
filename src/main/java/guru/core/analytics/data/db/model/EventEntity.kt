package guru.core.analytics.data.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Database entry
 * */
@Entity
data class EventEntity constructor(

    @PrimaryKey
    @ColumnInfo
    val id: String,

    @ColumnInfo
    val session: String,

    @ColumnInfo
    var json: String,

    @ColumnInfo
    val ext: String,

    @ColumnInfo
    val priority: Int,

    /**
     * 0. default 1. uploading
     */
    @ColumnInfo
    val status: Int,

    @ColumnInfo
    val at: Long,

    @ColumnInfo
    val event: String,

    @ColumnInfo
    val version: Int
)
