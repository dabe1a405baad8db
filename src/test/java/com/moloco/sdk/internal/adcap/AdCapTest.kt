/*
 * Checks AdCap's remaining-ad count against an in-memory Room database, where the DAO keeps
 * per-placement day and hour counts with their window start times. The remaining count is the
 * smaller of each set cap minus its count, floored at 0. A window that has ended or starts in the
 * future counts from zero again.
 */
package com.moloco.sdk.internal.adcap

import androidx.room.Room
import com.moloco.sdk.internal.db.AdCapDao
import com.moloco.sdk.internal.db.MolocoRoomDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdCapTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh database; it is closed after
     * each test.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MolocoRoomDatabase::class.java).build()
    private val dao: AdCapDao = database.adCapDao()
    private val hour = 60 * 60 * 1000L

    @After
    fun close() = database.close()

    @Test
    fun `remaining ads follow the tighter cap and each shown ad is stored`() = runBlocking {
        // Caps 3 and 2 give min(3−0, 2−0) = 2, and two shows bring that to 0. A third show is
        // still stored, but the count stays at 0.
        val both = AdCap("p", dCap = 3, hCap = 2, adCapDao = dao)
        assertEquals(2, both.getRemainingAds())
        both.incrementUsedAdCount()
        assertEquals(1, both.getRemainingAds())
        both.incrementUsedAdCount()
        assertEquals(0, both.getRemainingAds())
        both.incrementUsedAdCount()
        assertEquals(0, both.getRemainingAds())
        assertEquals(3, dao.get("p")!!.dayAdsShown)

        // These use the same placement, so they read the three stored shows: the day cap gives 3−3
        // = 0, the hour cap gives 8−3 = 5, and no caps give null.
        assertEquals(0, AdCap("p", dCap = 3, hCap = null, adCapDao = dao).getRemainingAds())
        assertEquals(5, AdCap("p", dCap = null, hCap = 8, adCapDao = dao).getRemainingAds())
        assertNull(AdCap("p", dCap = null, hCap = null, adCapDao = dao).getRemainingAds())
    }

    @Test
    fun `ended or future windows start again`() = runBlocking {
        val now = System.currentTimeMillis()
        dao.incrementAdShowCountAndTrySetDayHourStartTime("hour_ended", now - 2 * hour)
        dao.incrementAdShowCountAndTrySetDayHourStartTime("hour_ended", now - 2 * hour)
        dao.incrementAdShowCountAndTrySetDayHourStartTime("day_ended", now - 25 * hour)
        dao.incrementAdShowCountAndTrySetDayHourStartTime("future", now + hour)

        val hourEnded = AdCap("hour_ended", dCap = 5, hCap = 2, adCapDao = dao)
        // The hour window began two hours ago, so only hour counts reset: min(5−2, 2−0) = 2. One
        // more show makes day 3 and hour 1, leaving 1.
        assertEquals(2, hourEnded.getRemainingAds())
        hourEnded.incrementUsedAdCount()
        assertEquals(dao.get("hour_ended")!!.let { listOf(it.dayAdsShown, it.hourAdsShown) }, listOf(3, 1))
        assertEquals(1, hourEnded.getRemainingAds())
        // A day window that began 25 hours ago and one that starts in the future both count from
        // zero.
        assertEquals(4, AdCap("day_ended", dCap = 4, hCap = null, adCapDao = dao).getRemainingAds())
        assertEquals(4, AdCap("future", dCap = 4, hCap = null, adCapDao = dao).getRemainingAds())
    }
}
