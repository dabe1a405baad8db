package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.Json
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.BidResponse
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.createAdError
import com.moloco.sdk.publisher.createAdInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad as XenossAdLoad

/**
 * How long the renderer may take to load an ad.
 */
internal val AdLoadTimeout = 10.seconds

/**
 * Loads an ad from a bid response: the first bid is parsed, [recreateWebViewFn] builds the
 * renderer ad from it, which then loads within [AdLoadTimeout]. The result goes to the listener
 * after the bid's load event URL is fired.
 */
internal fun AdLoad(
    scope: CoroutineScope,
    adUnitId: String,
    recreateWebViewFn: (Bid) -> XenossAdLoad,
): AdLoad = AdLoadImpl(scope, adUnitId, recreateWebViewFn)

private class AdLoadImpl(
    private val scope: CoroutineScope,
    private val adUnitId: String,
    private val recreateWebViewFn: (Bid) -> XenossAdLoad,
) : AdLoad {
    private var ad: XenossAdLoad? = null

    // False once the scope is cancelled, even if the renderer still reports that it is loaded.
    override val isLoaded: Boolean
        get() = scope.isActive && ad?.isLoaded?.value == true

    override fun load(bidResponseJson: String, adLoadListener: AdLoad.Listener?) {
        scope.launch {
            val bid = parseBid(bidResponseJson)
            // Wrapped before the null check so a parse failure still reaches the listener. Without
            // a bid there are no event URLs to fire.
            val trackedListener = AdLoadListenerTracker(adLoadListener) { bid?.ext?.sdkEvents }
            if (bid == null) {
                trackedListener.onAdLoadFailed(createAdError(adUnitId, MolocoAdError.ErrorType.AD_BID_PARSE_ERROR))
                return@launch
            }
            // Stored before loading, so isLoaded follows this ad's state. A later load replaces
            // it.
            val ad = recreateWebViewFn(bid).also { this@AdLoadImpl.ad = it }
            ad.load(AdLoadTimeout, object : XenossAdLoad.Listener {
                override fun onLoad() = trackedListener.onAdLoadSuccess(createAdInfo(adUnitId))

                override fun onLoadTimeout() =
                    trackedListener.onAdLoadFailed(createAdError(adUnitId, MolocoAdError.ErrorType.AD_LOAD_TIMEOUT_ERROR))

                override fun onLoadError() =
                    trackedListener.onAdLoadFailed(createAdError(adUnitId, MolocoAdError.ErrorType.AD_LOAD_FAILED))
            })
        }
    }

    /**
     * The first bid of the response; null for malformed JSON or a response without bids.
     */
    private fun parseBid(bidResponseJson: String): Bid? = try {
        // Only the first bid of the first seat is used; the rest are ignored.
        Json().decodeFromString(BidResponse.serializer(), bidResponseJson).seatbid.firstOrNull()?.bid?.firstOrNull()
    } catch (e: IllegalArgumentException) {
        MolocoLogger.error("AdLoad", "Bid response not parsed", e)
        null
    }
}
