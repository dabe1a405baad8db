package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.SdkEventUrlTracker
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.publisher.AdLoad

/**
 * Wraps [listener] so that the SDK load events are tracked before being forwarded to it.
 */
internal fun AdLoadListenerTracker(
    listener: AdLoad.Listener?,
    provideSdkEvents: () -> SdkEvents?
): AdLoad.Listener {
    // A new SdkEventUrlTracker is made per wrapper; the events lambda is only called when a load
    // result arrives, so events set later are still seen.
    return AdLoadListenerTrackerImpl(
        originListener = listener,
        provideSdkEvents = provideSdkEvents,
        sdkEventUrlTracker = SdkEventUrlTracker(),
    )
}
