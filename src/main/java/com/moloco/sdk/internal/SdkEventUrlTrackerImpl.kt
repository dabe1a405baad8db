/*
 * Turns an event URL into the final request by appending query parameters to it, then hands the
 * result to the persistent HTTP transport for sending.
 */
package com.moloco.sdk.internal

import android.net.Uri
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

/**
 * Fires an SDK event URL, adding the ad's network and, for a failure, its error code.
 */
internal interface SdkEventUrlTracker {
    operator fun invoke(url: String, networkName: String? = null, failure: MolocoAdError? = null)
}

internal class SdkEventUrlTrackerImpl(private val persistentHttpRequest: PersistentHttpRequest) : SdkEventUrlTracker {
    override fun invoke(url: String, networkName: String?, failure: MolocoAdError?) {
        val uri = Uri.parse(url).buildUpon()
        networkName?.let { uri.appendQueryParameter("network", it) }
        failure?.let {
            // When both networkName and failure are given, the URL carries two network parameters,
            // because appendQueryParameter adds a parameter and never replaces one.
            uri.appendQueryParameter("network", it.networkName)
            uri.appendQueryParameter("error_code", it.errorType.errorCode.toString())
        }
        persistentHttpRequest.send(uri.build().toString())
    }
}
