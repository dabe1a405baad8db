/*
 * Enforces per-placement daily and hourly ad limits from a stored record. getRemainingAds reads
 * the record, clears any window that has expired or starts in the future, and compares shown
 * counts with the caps. incrementUsedAdCount passes the write to the DAO, and the resets made
 * during reading are not saved back.
 */
package com.moloco.sdk.internal.adcap

import com.moloco.sdk.internal.db.AdCapDao
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.utcNowEpochMillis
import kotlinx.coroutines.withContext

internal class AdCapImpl(
    private val placementId: String,
    private val dayCap: Int?,
    private val hourCap: Int?,
    private val adCapDao: AdCapDao,
): AdCap {
    override suspend fun getRemainingAds(): Int? {
        val adCap = getAdCap()

        val dayAdsShown = adCap.dayAdsShown
        val hourAdsShown = adCap.hourAdsShown

        // A missing cap counts as 0 here, but the when below never returns it alone; e.g. dayCap
        // 10 with 12 shown gives 0, not -2.
        val dayRemaining = ((dayCap ?: 0) - dayAdsShown).coerceAtLeast(0)
        val hourRemaining = ((hourCap ?: 0) - hourAdsShown).coerceAtLeast(0)

        // Null when neither cap is configured.
        return when {
            // With both caps set the tighter one wins, e.g. 5 left today and 2 left this hour
            // returns 2.
            hourCap != null && dayCap != null -> minOf(dayRemaining, hourRemaining)
            dayCap != null -> dayRemaining
            hourCap != null -> hourRemaining
            else -> null
        }
    }

    override suspend fun incrementUsedAdCount() {
        // Runs the DAO write with IncrementAdCapScope's context on the Default dispatcher, and the
        // caller suspends until it completes.
        withContext(IncrementAdCapScope.coroutineContext) {
            adCapDao.incrementAdShowCountAndTrySetDayHourStartTime(
                placementId = placementId,
                currentTimeMillis = utcNowEpochMillis()
            )
        }
    }

    private suspend fun getAdCap(): com.moloco.sdk.internal.db.AdCap {
        val adCap = adCapDao.get(placementId)
        // With no stored row, a fresh record holding the db AdCap class defaults is used.
        return if (adCap == null) {
            com.moloco.sdk.internal.db.AdCap(
                placementId = placementId
            )
        } else {
            val nowInMillis = utcNowEpochMillis()

            var dayStartUtcMillis = adCap.dayStartUtcMillis
            var hourStartUtcMillis = adCap.hourStartUtcMillis
            var dayAdsShown = adCap.dayAdsShown
            var hourAdsShown = adCap.hourAdsShown

            if (dayStartUtcMillis != null) {
                // The day window lasts 86,400,000 ms; e.g. a start 25 hours ago gives a negative
                // dayCapEndedInMillis, so the window resets.
                val dayEndUtcMillis = dayStartUtcMillis + 24 * 60 * 60 * 1000
                val dayCapEndedInMillis = dayEndUtcMillis - nowInMillis

                //edge case of user changing system time
                if (dayStartUtcMillis > nowInMillis || dayCapEndedInMillis <= 0) {
                    // A start after now, from the clock moving back, or an ended window clears the
                    // start and zeroes the day count.
                    dayStartUtcMillis = null
                    dayAdsShown = 0
                }
            }

            if (hourStartUtcMillis != null) {
                // The hour window lasts 3,600,000 ms and resets by the same rules, independently
                // of the day window.
                val hourEndUtcMillis = hourStartUtcMillis + 60 * 60 * 1000
                val hourCapEndedInMillis = hourEndUtcMillis - nowInMillis

                //edge case of user changing system time
                if (hourStartUtcMillis > nowInMillis || hourCapEndedInMillis <= 0) {
                    hourStartUtcMillis = null
                    hourAdsShown = 0
                }
            }

            // Only this returned copy carries the resets, and the stored row stays unchanged.
            com.moloco.sdk.internal.db.AdCap(
                placementId = placementId,
                dayAdsShown = dayAdsShown,
                dayStartUtcMillis = dayStartUtcMillis,
                hourAdsShown = hourAdsShown,
                hourStartUtcMillis = hourStartUtcMillis
            )
        }
    }
}
