/*
 * Room type converters between nullable Date values and epoch-millisecond Long timestamps, with
 * null passed through.
 */
package guru.core.analytics.data.db.utils

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.let { date.time }
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let{ Date(value)}
}
