/*
 * Holds one lazily created tracker backed by a persistent HTTP request processor, and fills the
 * auction price macro into URLs.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest

private val Instance: BUrlTrackerImpl by lazy {
    BUrlTrackerImpl(
        requestProcessor = PersistentHttpRequest(),
    )
}

private val AUCTION_PRICE = "\\\$\\{AUCTION_PRICE\\}".toRegex()

internal fun BUrlTracker(): BUrlTracker = Instance

/**
 * Replaces every ${AUCTION_PRICE} occurrence; for example, 1.5f gives "1.5", and a null price
 * gives an empty string.
 */
internal fun String.substituteMacroses(price: Float?): String =
    replace(AUCTION_PRICE, price?.toString() ?: "")
