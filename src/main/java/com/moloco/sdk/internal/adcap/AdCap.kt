/*
 * Defines a per-placement ad cap contract with a factory that builds an AdCapImpl, defaulting to
 * the MolocoDatabase DAO; IncrementAdCapScope supplies the Default-dispatcher context for count
 * increments.
 */
package com.moloco.sdk.internal.adcap

import com.moloco.sdk.internal.db.AdCapDao
import com.moloco.sdk.internal.db.MolocoDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

public interface AdCap {
    public suspend fun getRemainingAds(): Int?
    public suspend fun incrementUsedAdCount()
}

internal val IncrementAdCapScope = CoroutineScope(Dispatchers.Default)

internal fun AdCap(
    placementId: String,
    dCap: Int?,
    hCap: Int?,
    adCapDao: AdCapDao = MolocoDatabase().adCapDao(),
): AdCap = AdCapImpl(placementId, dCap, hCap, adCapDao)
