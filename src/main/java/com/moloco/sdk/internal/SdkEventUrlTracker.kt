/*
 * Returns one shared tracker, created lazily on first call over a PersistentHttpRequest.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

internal fun SdkEventUrlTracker(): SdkEventUrlTracker = Instance

private val Instance: SdkEventUrlTrackerImpl by lazy {
    SdkEventUrlTrackerImpl(
        PersistentHttpRequest(),
    )
}
