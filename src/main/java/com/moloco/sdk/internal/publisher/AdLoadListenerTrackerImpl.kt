/*
 * Reports each ad load outcome to its tracking URL from the current SDK events, then forwards it
 * to the optional publisher listener.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.SdkEventUrlTracker
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError

internal class AdLoadListenerTrackerImpl(
    private val originListener: AdLoad.Listener?,
    private val provideSdkEvents: () -> SdkEvents?,
    private val sdkEventUrlTracker: SdkEventUrlTracker,
) : AdLoad.Listener {

    override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
        // The events are read again on every callback, and a null result or a missing URL skips
        // tracking but never skips forwarding.
        provideSdkEvents()?.onAdLoadFailed?.let {
            sdkEventUrlTracker(url = it, failure = molocoAdError)
        }
        originListener?.onAdLoadFailed(molocoAdError)
    }

    override fun onAdLoadSuccess(molocoAd: MolocoAd) {
        provideSdkEvents()?.onAdLoadSuccess?.let {
            sdkEventUrlTracker(url = it, networkName = molocoAd.networkName)
        }
        // Tracking runs before the listener is called in both callbacks.
        originListener?.onAdLoadSuccess(molocoAd)
    }
}
