@file:JvmName("NativeBannerImplKt")

package com.moloco.sdk.internal.publisher.nativead

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.substituteMacroses
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener

/**
 * Responsible for creating NativeAdShowListener based on VastAdShowListener
 */
internal fun createNativeBannerAdShowListener(basedOnThisVastAdShowListener: VastAdShowListener): NativeAdShowListener {
    // Every call is delegated to the given VAST listener. The native interface adds no behaviour
    // of its own.
    return object : NativeAdShowListener, VastAdShowListener by basedOnThisVastAdShowListener {}
}

/**
 * Responsible for substituting the auction price into the string's macroses
 */
fun String.substituteAuctionPrice(price: Float?): String {
    // A failed substitution is logged and never thrown. The unchanged string is returned, so the
    // ad still renders, with its macros left in place.
    return try {
        this.substituteMacroses(price)
    } catch (e: Exception) {
        MolocoLogger.error(message = "String.substituteAuctionPrice() error", exception = e)
        this
    }
}
