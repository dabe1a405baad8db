package com.moloco.sdk.internal.db

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Transaction

/**
 * How many ads a placement showed in its current day and hour windows, and when those began.
 * Room's generated code needs these types public.
 */
@Entity(tableName = "ad_cap")
public data class AdCap(
    @PrimaryKey val placementId: String,
    val dayAdsShown: Int = 0,
    val dayStartUtcMillis: Long? = null,
    val hourAdsShown: Int = 0,
    val hourStartUtcMillis: Long? = null,
)

/**
 * Abstract rather than an interface so the increment can wrap get and put in one transaction.
 */
@Dao
public abstract class AdCapDao {
    @Query("SELECT * FROM ad_cap WHERE placementId = :placementId")
    public abstract suspend fun get(placementId: String): AdCap?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun put(adCap: AdCap)

    /**
     * Counts one more ad shown. A window that has ended (or starts in the future) starts again
     * now, with this ad as its first.
     */
    @Transaction
    public open suspend fun incrementAdShowCountAndTrySetDayHourStartTime(placementId: String, currentTimeMillis: Long) {
        // A placement's first show starts from zero counts and no window starts.
        val adCap = get(placementId) ?: AdCap(placementId)
        // A start later than now, or one a full day old, is dropped. E.g. start 1 000 and now 86
        // 401 000 are 86 400 000 apart, which is not below DAY_MILLIS, so the day restarts with a
        // count of 1.
        val dayStart = adCap.dayStartUtcMillis?.takeIf { it <= currentTimeMillis && currentTimeMillis - it < DAY_MILLIS }
        val hourStart = adCap.hourStartUtcMillis?.takeIf { it <= currentTimeMillis && currentTimeMillis - it < HOUR_MILLIS }
        put(
            AdCap(
                placementId = placementId,
                dayAdsShown = if (dayStart == null) 1 else adCap.dayAdsShown + 1,
                dayStartUtcMillis = dayStart ?: currentTimeMillis,
                hourAdsShown = if (hourStart == null) 1 else adCap.hourAdsShown + 1,
                hourStartUtcMillis = hourStart ?: currentTimeMillis,
            )
        )
    }

    private companion object {
        /**
         * 86 400 000 ms.
         */
        const val DAY_MILLIS = 24 * 60 * 60 * 1000L
        /**
         * 3 600 000 ms.
         */
        const val HOUR_MILLIS = 60 * 60 * 1000L
    }
}
