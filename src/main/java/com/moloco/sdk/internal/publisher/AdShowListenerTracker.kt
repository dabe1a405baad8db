/*
 * Wraps publisher show listeners so each callback first fires the bid's tracking URLs and then
 * reaches the publisher's listener. The base wrapper handles show success, show failure, hide and
 * click. The interstitial and rewarded variants delegate those four callbacks to it through Kotlin
 * interface delegation, and the rewarded variant passes its three reward callbacks straight
 * through. The tracking data is read through lambdas when each event happens, not captured at
 * construction, so it reflects whichever bid is loaded at that moment. The last function layers
 * the reward flow on top of a rewarded listener.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.BUrlTracker
import com.moloco.sdk.internal.SdkEventUrlTracker
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Wraps [listener] so that each show event first fires the bid's matching SDK event URL, and a
 * show success also the billing URL with the price; then the listener, if any, is told.
 */
internal fun AdShowListenerTracker(
    listener: AdShowListener?,
    customUserEventBuilderService: CustomUserEventBuilderService,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
): AdShowListener = AdShowListenerTrackerImpl(listener, provideSdkEvents, provideBUrlData, SdkEventUrlTracker(), BUrlTracker())

/**
 * Holds no bid data of its own; every call asks the providers again. A provider that clears its
 * data after reading therefore makes the billing URL fire only once.
 */
private class AdShowListenerTrackerImpl(
    private val listener: AdShowListener?,
    private val provideSdkEvents: () -> SdkEvents?,
    private val provideBUrlData: () -> BUrlData?,
    private val sdkEventUrlTracker: SdkEventUrlTracker,
    private val bUrlTracker: BUrlTracker,
) : AdShowListener {
    override fun onAdShowSuccess(adInfo: MolocoAd) {
        // The success URL carries the network of the shown ad. Nothing is sent when the bid has no
        // SDK events or no success URL.
        provideSdkEvents()?.onAdShowSuccess?.let { sdkEventUrlTracker(url = it, networkName = adInfo.networkName) }
        // Billing fires after the event URL and before the publisher hears of the show.
        provideBUrlData()?.let { bUrlTracker(it.burl, it.price) }
        listener?.onAdShowSuccess(adInfo)
    }

    override fun onAdShowFailed(molocoAdError: MolocoAdError) {
        // The failure URL takes its network and error code from the error itself, not from an ad
        // info.
        provideSdkEvents()?.onAdShowFailed?.let { sdkEventUrlTracker(url = it, failure = molocoAdError) }
        listener?.onAdShowFailed(molocoAdError)
    }

    override fun onAdHidden(adInfo: MolocoAd) {
        provideSdkEvents()?.onAdHidden?.let { sdkEventUrlTracker(url = it, networkName = adInfo.networkName) }
        listener?.onAdHidden(adInfo)
    }

    override fun onAdClicked(adInfo: MolocoAd) {
        provideSdkEvents()?.onAdClicked?.let { sdkEventUrlTracker(url = it, networkName = adInfo.networkName) }
        listener?.onAdClicked(adInfo)
    }
}

/**
 * The object body is empty, so every member comes from the delegated base tracker.
 */
internal fun InterstitialAdShowListenerTracker(
    listener: InterstitialAdShowListener?,
    customUserEventBuilderService: CustomUserEventBuilderService,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
): InterstitialAdShowListener = object : InterstitialAdShowListener,
    AdShowListener by AdShowListenerTracker(
        listener,
        customUserEventBuilderService,
        appLifecycleTrackerService,
        provideSdkEvents,
        provideBUrlData,
    ) {}

/**
 * As [AdShowListenerTracker]; the reward callbacks go straight to [listener].
 */
internal fun RewardedInterstitialAdShowListenerTracker(
    listener: RewardedInterstitialAdShowListener?,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
): RewardedInterstitialAdShowListener = object : RewardedInterstitialAdShowListener,
    AdShowListener by AdShowListenerTracker(
        listener,
        customUserEventBuilderService,
        appLifecycleTrackerService,
        provideSdkEvents,
        provideBUrlData,
    ) {
    // The reward callbacks fire no tracking URL.
    override fun onRewardedVideoStarted(adInfo: MolocoAd) {
        listener?.onRewardedVideoStarted(adInfo)
    }

    override fun onRewardedVideoCompleted(adInfo: MolocoAd) {
        listener?.onRewardedVideoCompleted(adInfo)
    }

    override fun onUserRewarded(adInfo: MolocoAd) {
        listener?.onUserRewarded(adInfo)
    }
}

/**
 * The rewarded flow on top of [baseAdListener]: a VAST ad's video starts when the ad shows, and a
 * completed video rewards the user.
 */
internal fun createRewardedListenerFromInterstitialListener(
    baseAdListener: RewardedInterstitialAdShowListener,
    isVastAd: Boolean,
): RewardedInterstitialAdShowListener = object : RewardedInterstitialAdShowListener by baseAdListener {
    // The base success runs first, so its tracking URLs fire before the video-started callback.
    // Non-VAST ads never receive video-started from this wrapper.
    override fun onAdShowSuccess(adInfo: MolocoAd) {
        baseAdListener.onAdShowSuccess(adInfo)
        if (isVastAd) baseAdListener.onRewardedVideoStarted(adInfo)
    }

    // Each completed video also rewards the user, immediately after the completion callback.
    override fun onRewardedVideoCompleted(adInfo: MolocoAd) {
        baseAdListener.onRewardedVideoCompleted(adInfo)
        baseAdListener.onUserRewarded(adInfo)
    }
}
