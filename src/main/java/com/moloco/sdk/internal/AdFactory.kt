/*
 * Declares one creation method for each ad format: banner, tablet banner, MREC, interstitial,
 * rewarded interstitial, native ad for mediation and native banner. Each takes the hosting
 * activity, the analytics lifecycle tracker and the ad unit id. Only the native ad for mediation
 * also takes an audio service. Banner, tablet banner and MREC all return the same Banner type, so
 * a caller chooses the format by choosing the method.
 */
package com.moloco.sdk.internal

import android.app.Activity
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.publisher.RewardedInterstitialAd

/**
 * Creates the publisher's ads; null for an ad unit that may not have one.
 */
internal interface AdFactory {
    /**
     * The banner, tablet banner and MREC methods share this exact signature, so no parameter tells
     * the formats apart.
     */
    fun createBanner(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner?

    fun createBannerTablet(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner?

    fun createMREC(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner?

    fun createInterstitial(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): InterstitialAd?

    fun createRewardedInterstitial(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): RewardedInterstitialAd?

    fun createNativeAdForMediation(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        audioService: AudioService,
        adUnitId: String,
    ): NativeAdForMediation?

    fun createNativeBanner(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): NativeBanner?
}
