package com.moloco.sdk.internal.adcap

import com.moloco.sdk.internal.db.AdCapDao
import com.moloco.sdk.internal.db.MolocoDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Never cancelled here, so increments outlive the screens that trigger them.
 */
internal val IncrementAdCapScope = CoroutineScope(Dispatchers.Default)

/**
 * If no DAO is given, one is taken from MolocoDatabase(). dCap and hCap become the day and hour
 * caps.
 */
internal fun AdCap(
    placementId: String,
    dCap: Int?,
    hCap: Int?,
    adCapDao: AdCapDao = MolocoDatabase().adCapDao(),
): AdCap = AdCapImpl(placementId, dCap, hCap, adCapDao)
