/*
 * Builds publisher banners by handing BannerImpl two factory functions: one creates an
 * AggregatedBanner renderer from a bid, the other adapts a VastAdShowListener into an
 * AggregatedAdShowListener. BannerAdShowListenerTracker wraps a publisher BannerAdShowListener by
 * delegating all AdShowListener calls to an AdShowListenerTracker. SDK events and BUrl data reach
 * that tracker through provider lambdas rather than fixed values.
 */
package com.moloco.sdk.internal.publisher

import android.app.Activity
import com.moloco.sdk.internal.DefaultMolocoBannerAggregatedOptions
import com.moloco.sdk.internal.toBannerAggregatedOptions
import com.moloco.sdk.internal.toXenossDEC
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.Player
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner as XenossBanner

/**
 * Factory function named like the returned type; it passes the private creators below to
 * BannerImpl as function references, so BannerImpl calls them itself with the bid it has.
 */
internal fun Banner(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean
): Banner = BannerImpl(
    activity = activity,
    appLifecycleTrackerService = appLifecycleTrackerService,
    customUserEventBuilderService = customUserEventBuilderService,
    adUnitId = adUnitId,
    verifyBannerVisible = verifyBannerVisible,
    createOpenmeasurementAdRenderer = ::createAggregatedBanner,
    createAdShowListener = ::createAggregatedAdShowListener
)

/**
 * The anonymous object declares no members: every AdShowListener call goes to one
 * AdShowListenerTracker built here, and BannerAdShowListener only supplies the type. Providers are
 * functions, so they are read when invoked, not when this is built.
 */
internal fun BannerAdShowListenerTracker(
    listener: BannerAdShowListener?,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    provideSdkEvents: () -> SdkEvents?,
    provideBUrlData: () -> BUrlData?,
): BannerAdShowListener = object : BannerAdShowListener,
    AdShowListener by AdShowListenerTracker(
        listener = listener,
        customUserEventBuilderService = customUserEventBuilderService,
        appLifecycleTrackerService = appLifecycleTrackerService,
        provideSdkEvents = provideSdkEvents,
        provideBUrlData = provideBUrlData
    ) {}

/**
 * Adds only the AggregatedAdShowListener type; every VastAdShowListener call is forwarded to the
 * given listener.
 */
private fun createAggregatedAdShowListener(
    basedOnThisVastAdShowListener: VastAdShowListener,
) = object : AggregatedAdShowListener, VastAdShowListener by basedOnThisVastAdShowListener {}

/**
 * dec is null when ext, player or dec is absent; otherwise the bid's dec goes through toXenossDEC.
 */
private fun createAggregatedBanner(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    bid: Bid,
): XenossBanner<AggregatedAdShowListener> =
    AggregatedBanner(
        activity = activity,
        customUserEventBuilderService = customUserEventBuilderService,
        adm = bid.adm,
        dec = bid.ext?.player?.dec?.let { toXenossDEC(it) },
        aggregatedOptions = generateAggregatedOptions(bid.ext?.player)
    )

/**
 * Falls back to DefaultMolocoBannerAggregatedOptions when playerExt is null or its conversion
 * yields null.
 */
private fun generateAggregatedOptions(playerExt: Player?) =
    playerExt?.toBannerAggregatedOptions()
        ?: DefaultMolocoBannerAggregatedOptions()
