/*
 * Hosts a renderer banner inside the publisher's Banner view and turns its display state into show
 * and hide events. Loading goes through the shared AdLoad, with recreateXenossBanner as the
 * factory. The factory tears down the previous banner, stores the bid's tracking data in the
 * holder, adds the new view and starts a coroutine that watches the display state. setViewShown
 * ignores repeated states, so each change fires exactly one show or hide. All work runs in one
 * MainScope, which destroy cancels.
 */
package com.moloco.sdk.internal.publisher

import android.app.Activity
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.createAdError
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTrackerImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad as XenossAdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner as XenossBanner

/**
 * A publisher banner that shows one renderer banner at a time, built per bid. The ad counts as
 * shown while the renderer displays it and, when [verifyBannerVisible], while this view is also
 * attached to a window; show, hide and click go to [adShowListener] with their tracking.
 */
internal class BannerImpl<L : VastAdShowListener>(
    private val activity: Activity,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val adUnitId: String,
    private val verifyBannerVisible: Boolean,
    private val createOpenmeasurementAdRenderer: (Activity, CustomUserEventBuilderService, Bid) -> XenossBanner<L>,
    private val createAdShowListener: (VastAdShowListener) -> L,
) : Banner(activity) {
    /**
     * Uses the main dispatcher, because views are added, removed and observed from these
     * coroutines.
     */
    private val scope = MainScope()
    private val adDataHolder = BannerAdDataHolder<L>()
    /**
     * The method reference lets AdLoad call back into this class for each parsed bid.
     */
    private val adLoader = AdLoad(scope, adUnitId, ::recreateXenossBanner)

    /**
     * Rebuilt whenever the publisher sets a listener. Renderer callbacks read this field at event
     * time, so later events reach the new listener.
     */
    private var trackedListener = tracker(null)
    override var adShowListener: BannerAdShowListener? = null
        set(value) {
            field = value
            trackedListener = tracker(value)
        }

    private val _isViewShown = MutableStateFlow(false)
    override val isViewShown: StateFlow<Boolean> = _isViewShown

    override val isLoaded: Boolean
        get() = adLoader.isLoaded

    override fun load(bidResponseJson: String, adLoadListener: AdLoad.Listener?) {
        adLoader.load(bidResponseJson, adLoadListener)
    }

    override fun destroy() {
        destroyXenossBanner()
        scope.cancel()
    }

    /**
     * The billing data is handed out once and then cleared. The billing URL therefore fires only
     * on a bid's first show, even if the banner is hidden and shown again.
     */
    private fun tracker(listener: BannerAdShowListener?) = BannerAdShowListenerTracker(
        listener = listener,
        appLifecycleTrackerService = appLifecycleTrackerService,
        customUserEventBuilderService = customUserEventBuilderService,
        provideSdkEvents = { adDataHolder.sdkEvents },
        provideBUrlData = { adDataHolder.bUrlData.also { adDataHolder.bUrlData = null } },
    )

    /**
     * Runs inside AdLoad's coroutine for each parsed bid. The earlier banner is destroyed first,
     * so its hide event fires and its tracking data is dropped before the new bid's data is
     * stored.
     */
    private fun recreateXenossBanner(bid: Bid): XenossAdLoad {
        destroyXenossBanner()
        adDataHolder.sdkEvents = bid.ext?.sdkEvents
        adDataHolder.bUrlData = bid.burl?.let { BUrlData(it, bid.price) }

        val banner = createOpenmeasurementAdRenderer(activity, customUserEventBuilderService, bid)
        banner.adShowListener = createAdShowListener(object : VastAdShowListener {
            override fun onShowError() {
                trackedListener.onAdShowFailed(createAdError(adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR))
            }

            override fun onClick() {
                trackedListener.onAdClicked(createAdInfo(adUnitId))
            }

            // Banners ignore VAST completion.
            override fun onVastCompletionStatus(isSuccess: Boolean) {}
        })
        adDataHolder.xenossBanner = banner
        addView(banner, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Both flows must be true. For example, a banner that is displaying but not attached to a
        // window counts as not shown.
        val isDisplayed = if (verifyBannerVisible) {
            banner.isAdDisplaying.combine(ViewVisibilityTrackerImpl().isVisibleFlow(this)) { displaying, visible -> displaying && visible }
        } else {
            banner.isAdDisplaying
        }
        // The job is kept so that teardown can stop the collection.
        adDataHolder.adDisplayStateJob = scope.launch {
            isDisplayed.collect { setViewShown(it) }
        }
        return banner
    }

    private fun setViewShown(shown: Boolean) {
        // Repeated values from the flow change nothing, so a show fires once for each change from
        // hidden to shown.
        if (_isViewShown.value == shown) return
        _isViewShown.value = shown
        if (shown) {
            trackedListener.onAdShowSuccess(createAdInfo(adUnitId))
        } else {
            trackedListener.onAdHidden(createAdInfo(adUnitId))
        }
    }

    private fun destroyXenossBanner() {
        // Cancelling first stops the old flow from reporting a show again during teardown.
        adDataHolder.adDisplayStateJob?.cancel()
        adDataHolder.adDisplayStateJob = null
        // A shown banner reports hidden while the old sdkEvents are still set, so the hide URL is
        // the old bid's.
        setViewShown(false)
        adDataHolder.xenossBanner?.let {
            it.destroy()
            removeView(it)
        }
        adDataHolder.xenossBanner = null
        adDataHolder.sdkEvents = null
        adDataHolder.bUrlData = null
    }
}
