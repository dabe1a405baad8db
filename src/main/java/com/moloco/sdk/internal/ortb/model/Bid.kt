package com.moloco.sdk.internal.ortb.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An ORTB bid response; the ad is its first bid.
 */
@Serializable
class BidResponse(val seatbid: List<SeatBid> = emptyList())

/**
 * Missing lists decode as empty, so a response without bids still parses and simply yields no bid.
 */
@Serializable
class SeatBid(val bid: List<Bid> = emptyList())

/**
 * One bid: the ad markup, its price, the billing URL (`${AUCTION_PRICE}` takes the price) and the
 * SDK's own extension.
 */
@Serializable
class Bid(
    val adm: String,
    val price: Float? = null,
    val burl: String? = null,
    val ext: BidExt? = null,
)

/**
 * Without ext, the ad has no player settings and no event URLs, so nothing is tracked for it.
 */
@Serializable
class BidExt(
    val player: Player? = null,
    @SerialName("sdk_events") val sdkEvents: SdkEvents? = null,
)

/**
 * URLs fired when the ad reaches each event.
 */
@Serializable
class SdkEvents(
    val onAdLoadSuccess: String? = null,
    val onAdLoadFailed: String? = null,
    val onAdShowSuccess: String? = null,
    val onAdShowFailed: String? = null,
    val onAdClicked: String? = null,
    val onAdHidden: String? = null,
)
