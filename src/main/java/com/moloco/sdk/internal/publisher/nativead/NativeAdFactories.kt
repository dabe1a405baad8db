/*
 * Builds the native ad objects for three templates (small, medium image and medium video) in two
 * forms: a NativeAdForMediationImpl, whose view a mediation adapter builds, and a NativeBanner
 * that the SDK draws. Each factory pairs its template's asset requirements with a new
 * ExternalLinkHandler for the activity. The banner factories go through nativeBanner, which makes
 * one link handler and gives that same instance to the view provider factory and to
 * NativeBannerImpl's params. The mediation factories take an AudioService, and the banner
 * factories take verifyBannerVisible instead.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeMediumImageAdViewProvider
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeMediumVideoAdViewProvider
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeSmallAdViewProvider
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/*
 * One factory per native template: small (logo), medium with an image, medium with a video. Each
 * asks for the assets its template shows.
 */

internal fun NativeAdForMediationSmall(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    audioService: AudioService,
    adUnitId: String,
): NativeAdForMediation = NativeAdForMediationImpl(
    activity, appLifecycleTrackerService, customUserEventBuilderService, audioService, adUnitId,
    ExternalLinkHandler(activity), NativeAdOrtbRequestRequirements.small,
)

/**
 * Medium image template: the small template's six assets plus a required main image with asset id
 * 1.
 */
internal fun NativeAdForMediationMediumImage(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    audioService: AudioService,
    adUnitId: String,
): NativeAdForMediation = NativeAdForMediationImpl(
    activity, appLifecycleTrackerService, customUserEventBuilderService, audioService, adUnitId,
    ExternalLinkHandler(activity), NativeAdOrtbRequestRequirements.mediumImage,
)

/**
 * Like the image variant, except that the extra required asset is a video with asset id 3.
 */
internal fun NativeAdForMediationMediumVideo(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    audioService: AudioService,
    adUnitId: String,
): NativeAdForMediation = NativeAdForMediationImpl(
    activity, appLifecycleTrackerService, customUserEventBuilderService, audioService, adUnitId,
    ExternalLinkHandler(activity), NativeAdOrtbRequestRequirements.mediumVideo,
)

internal fun NativeBannerSmall(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean,
): NativeBanner = nativeBanner(
    activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible,
    NativeAdOrtbRequestRequirements.small,
) { NativeSmallAdViewProvider() }

internal fun NativeBannerMediumImage(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean,
): NativeBanner = nativeBanner(
    activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible,
    NativeAdOrtbRequestRequirements.mediumImage,
) { NativeMediumImageAdViewProvider() }

/**
 * Only this provider is given the shared link handler; the small and image providers are built
 * without it.
 */
internal fun NativeBannerMediumVideo(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean,
): NativeBanner = nativeBanner(
    activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible,
    NativeAdOrtbRequestRequirements.mediumVideo,
) { NativeMediumVideoAdViewProvider(it) }

/**
 * Shared by the three banner factories. createProvider is called once, here, after the link
 * handler exists, because the video provider needs it.
 */
private fun nativeBanner(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean,
    requirements: NativeAdOrtbRequestRequirements.Requirements,
    createProvider: (ExternalLinkHandler) -> NativeAdViewProvider,
): NativeBanner {
    // Each banner gets one handler, and the provider and NativeParams hold that same instance.
    val externalLinkHandler = ExternalLinkHandler(activity)
    return NativeBannerImpl(
        activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible,
        NativeBannerImpl.NativeParams(createProvider(externalLinkHandler), externalLinkHandler, requirements),
    )
}
