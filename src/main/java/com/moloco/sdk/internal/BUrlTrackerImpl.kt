package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

/**
 * Fires a bid's billing URL, with the price in its `${AUCTION_PRICE}` macro.
 */
internal interface BUrlTracker {
    operator fun invoke(burl: String, price: Float?)
}

internal class BUrlTrackerImpl(private val requestProcessor: PersistentHttpRequest) : BUrlTracker {
    override fun invoke(burl: String, price: Float?) {
        // The price is put into the URL before it is handed to the request processor.
        requestProcessor.send(burl.substituteMacroses(price))
    }
}
