/*
 * Loads a bid into a renderer fullscreen ad and shows it with options taken from the bid's player
 * settings. The interstitial and rewarded factories both wrap FullscreenAdImpl, which differs
 * between them only by the rewarded flag. Loading goes through the shared AdLoad, which calls
 * recreateXenossFullscreenAd with the parsed bid. That call destroys any previous ad, stores the
 * tracking data and options, and builds the renderer ad. show must follow a successful load; it
 * watches the ad's display state to report show and hide, and it routes click, error and VAST
 * completion from the renderer.
 */
package com.moloco.sdk.internal.publisher

import android.app.Activity
import com.moloco.sdk.internal.DefaultMolocoFullscreenAdAggregatedOptions
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.toFullscreenAggregatedOptions
import com.moloco.sdk.internal.toXenossDEC
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.createAdError
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedFullscreenAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad as XenossAdLoad

/**
 * A fullscreen ad of the SDK: loads a bid into a renderer fullscreen ad and shows it, telling the
 * listener of show, click and hide.
 */
internal interface FullscreenAd<L : AdShowListener> : AdLoad {
    /**
     * Both values are null before a load, for a bid without them, and after destroy.
     */
    val sdkEvents: SdkEvents?
    val bUrlData: BUrlData?

    /**
     * Known once loaded.
     */
    val creativeType: CreativeType?

    fun show(listener: L)

    /**
     * Cancels the scope, so afterwards isLoaded stays false and show reports not loaded.
     */
    fun destroy()

    /**
     * [listener] hears whether the VAST video was completed (true) or skipped (false).
     */
    fun setVastCompletionStatusListener(listener: (Boolean) -> Unit)
}

internal fun InterstitialAd(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
): InterstitialAd = InterstitialAdImpl(
    FullscreenAdImpl(activity, customUserEventBuilderService, adUnitId, rewarded = false),
    appLifecycleTrackerService,
    customUserEventBuilderService,
)

internal fun RewardedInterstitialAd(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
): RewardedInterstitialAd = RewardedInterstitialAdImpl(
    FullscreenAdImpl(activity, customUserEventBuilderService, adUnitId, rewarded = true),
    appLifecycleTrackerService,
    customUserEventBuilderService,
    adUnitId,
)

/**
 * Rewarded ads take the rewarded options of the bid's player settings (never skippable).
 */
private class FullscreenAdImpl<L : AdShowListener>(
    private val activity: Activity,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val adUnitId: String,
    private val rewarded: Boolean,
) : FullscreenAd<L> {
    // Uses the main dispatcher for the load and the display-state watcher.
    private val scope = MainScope()
    private val adDataHolder = FullscreenAdDataHolder<L>()
    private val adLoader = AdLoad(scope, adUnitId, ::recreateXenossFullscreenAd)
    // Null until a bid with player settings loads.
    private var options: AggregatedOptions? = null
    // Kept across loads, because destroyAd does not clear it.
    private var vastCompletionStatusListener: ((Boolean) -> Unit)? = null

    override val sdkEvents: SdkEvents? get() = adDataHolder.sdkEvents
    override val bUrlData: BUrlData? get() = adDataHolder.bUrlData
    override val creativeType: CreativeType? get() = adDataHolder.ad?.creativeType
    override val isLoaded: Boolean get() = adLoader.isLoaded

    override fun load(bidResponseJson: String, adLoadListener: AdLoad.Listener?) {
        adLoader.load(bidResponseJson, adLoadListener)
    }

    override fun setVastCompletionStatusListener(listener: (Boolean) -> Unit) {
        vastCompletionStatusListener = listener
    }

    override fun show(listener: L) {
        val ad = adDataHolder.ad
        // The ad object exists as soon as the bid is parsed, even while loading is pending or
        // after it failed, so isLoaded is checked as well. isLoaded also turns false once destroy
        // has cancelled the scope.
        if (ad == null || !isLoaded) {
            listener.onAdShowFailed(createAdError(adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED))
            return
        }
        adDataHolder.adShowListener = listener
        // A second show cancels the previous watcher, so only the latest listener hears show and
        // hide.
        adDataHolder.adDisplayStateJob?.cancel()
        adDataHolder.adDisplayStateJob = scope.launch {
            // Starts false, so a display state that is already true when collection begins reports
            // a show. For example, the states false, true, false give one show and then one hide.
            var shown = false
            ad.isAdDisplaying.collect { displaying ->
                if (displaying && !shown) listener.onAdShowSuccess(createAdInfo(adUnitId))
                if (!displaying && shown) listener.onAdHidden(createAdInfo(adUnitId))
                shown = displaying
            }
        }
        // Falls back to the default options when the bid had no player settings.
        ad.show(options ?: DefaultMolocoFullscreenAdAggregatedOptions(rewarded), object : AggregatedAdShowListener {
            override fun onShowError() {
                listener.onAdShowFailed(createAdError(adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR))
            }

            override fun onClick() {
                listener.onAdClicked(createAdInfo(adUnitId))
            }

            override fun onVastCompletionStatus(isSuccess: Boolean) {
                vastCompletionStatusListener?.invoke(isSuccess)
            }
        })
    }

    override fun destroy() {
        destroyAd()
        scope.cancel()
    }

    private fun recreateXenossFullscreenAd(bid: Bid): XenossAdLoad {
        destroyAd()
        adDataHolder.sdkEvents = bid.ext?.sdkEvents
        adDataHolder.bUrlData = bid.burl?.let { BUrlData(it, bid.price) }
        // The rewarded flag selects the rewarded variant of the options.
        options = bid.ext?.player?.toFullscreenAggregatedOptions(rewarded)
        // The renderer ad is stored before AdLoad starts loading it, so creativeType and show can
        // see it. The end card comes from the bid's dec when present.
        return AggregatedFullscreenAd(
            activity,
            customUserEventBuilderService,
            bid.adm,
            bid.ext?.player?.dec?.let { toXenossDEC(it) },
        ).also { adDataHolder.ad = it }
    }

    // Clears everything tied to one bid, including the stored show listener, but keeps the VAST
    // completion listener.
    private fun destroyAd() {
        adDataHolder.adDisplayStateJob?.cancel()
        adDataHolder.adDisplayStateJob = null
        adDataHolder.ad?.destroy()
        adDataHolder.ad = null
        adDataHolder.adShowListener = null
        adDataHolder.sdkEvents = null
        adDataHolder.bUrlData = null
        options = null
    }
}
