/*
 * Reads the Google Play services advertising identifier and reduces it to AdData, returning
 * Unavailable when the lookup throws or returns no id.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

internal class AdDataServiceImpl(private val context: Context) : AdDataService {
    override fun advertisingData(): AdData {
        val adInfo = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }.getOrNull()
            ?: return AdData.Unavailable
        // A user's limit-ad-tracking choice overrides any id the lookup returned.
        if (adInfo.isLimitAdTrackingEnabled) {
            return AdData.Unavailable
        }
        adInfo.id?.let { return AdData.Available(id = it) } ?: return AdData.Unavailable
    }
}
