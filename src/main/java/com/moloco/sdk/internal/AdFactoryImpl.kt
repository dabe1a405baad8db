/*
 * Builds publisher ad objects (banners, interstitials, rewarded and native ads), but only for ad
 * unit ids that the SDK init response lists under the matching inventory type; otherwise it
 * returns null. Allowed ids are grouped by inventory type in a lazily built map that always
 * includes the test placement. Native ad units also map to a layout type, which picks the small,
 * medium-image or medium-video class. Each factory method first calls canCreateAd and then
 * constructs the concrete class, passing the shared custom user event builder and, for banner-like
 * ads, the verifyBannerVisible flag from the init response.
 */
package com.moloco.sdk.internal

import android.app.Activity
import com.moloco.sdk.Init
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.internal.publisher.nativead.NativeAdForMediationMediumImage
import com.moloco.sdk.internal.publisher.nativead.NativeAdForMediationMediumVideo
import com.moloco.sdk.internal.publisher.nativead.NativeAdForMediationSmall
import com.moloco.sdk.internal.publisher.nativead.NativeBannerMediumImage
import com.moloco.sdk.internal.publisher.nativead.NativeBannerMediumVideo
import com.moloco.sdk.internal.publisher.nativead.NativeBannerSmall
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal class AdFactoryImpl(private val initResponse: Init.SDKInitResponse, private val customUserEventBuilderService: CustomUserEventBuilderService) : AdFactory {
    /**
     * Read from the init response on first use and reused by every later banner or native banner
     * creation.
     */
    private val verifyBannerVisible: Boolean by lazy {
        initResponse.verifyBannerVisible
    }

    /**
     * Example: init units BANNER "b1" and INTERSTITIAL "i1" give BANNER {test, b1}, INTERSTITIAL
     * {test, i1}, REWARD_VIDEO {test} and NATIVE {test}.
     */
    private val adUnits: Map<SDKInitResponse.AdUnit.InventoryType, Set<String>> by lazy {
        listOf(
            SDKInitResponse.AdUnit.InventoryType.BANNER,
            SDKInitResponse.AdUnit.InventoryType.INTERSTITIAL,
            SDKInitResponse.AdUnit.InventoryType.REWARD_VIDEO,
            SDKInitResponse.AdUnit.InventoryType.NATIVE
        ).associateWith {
            // The test placement is always allowed for every inventory type.
            mutableSetOf("moloco_test_placement")
        }.also { map ->
            initResponse.adUnitsList.forEach {
                // A unit whose type is not one of the four seeded types finds no set, so it is
                // skipped. Duplicate ids collapse into the set.
                map[it.type]?.add(it.id)
            }
        }
    }

    /**
     * Built eagerly at construction, unlike the lazy maps above. A native unit without native
     * details maps to UNKNOWN_TYPE. An init unit that reuses the test placement id overwrites its
     * VIDEO default, because later entries replace earlier ones.
     */
    private val adUnitNativeTypeMap: Map<String, SDKInitResponse.AdUnit.Native.Type> =
        initResponse.adUnitsList
            .filter { it.type == SDKInitResponse.AdUnit.InventoryType.NATIVE }
            .associateTo(mutableMapOf("moloco_test_placement" to SDKInitResponse.AdUnit.Native.Type.VIDEO)) {
                it.id to (if (it.hasNative()) it.native.type else SDKInitResponse.AdUnit.Native.Type.UNKNOWN_TYPE)
            }

    /**
     * True only when the id is listed under exactly this inventory type, so a BANNER id cannot
     * create an interstitial. A missing type or id gives false.
     */
    private fun <T> canCreateAd(type: SDKInitResponse.AdUnit.InventoryType, adUnitId: String) = adUnits[type]?.contains(adUnitId) == true

    override fun createBanner(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner? {
        return if (canCreateAd<Banner>(SDKInitResponse.AdUnit.InventoryType.BANNER, adUnitId)) {
            com.moloco.sdk.internal.publisher.Banner(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible)
        } else {
            null
        }
    }

    /**
     * Builds the same Banner, with the same arguments, as createBanner.
     */
    override fun createBannerTablet(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner? {
        return if (canCreateAd<Banner>(SDKInitResponse.AdUnit.InventoryType.BANNER, adUnitId)) {
            com.moloco.sdk.internal.publisher.Banner(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible)
        } else {
            null
        }
    }

    override fun createInterstitial(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): InterstitialAd? {
        return if (canCreateAd<InterstitialAd>(SDKInitResponse.AdUnit.InventoryType.INTERSTITIAL, adUnitId)) {
            com.moloco.sdk.internal.publisher.InterstitialAd(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId)
        } else {
            null
        }
    }

    /**
     * Also builds the same Banner as createBanner and draws on the BANNER id set.
     */
    override fun createMREC(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): Banner? {
        return if (canCreateAd<Banner>(SDKInitResponse.AdUnit.InventoryType.BANNER, adUnitId)) {
            com.moloco.sdk.internal.publisher.Banner(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId, verifyBannerVisible)
        } else {
            null
        }
    }

    override fun createNativeAdForMediation(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        audioService: AudioService,
        adUnitId: String
    ): NativeAdForMediation? {
        return if (canCreateAd<NativeAdForMediation>(SDKInitResponse.AdUnit.InventoryType.NATIVE, adUnitId)) {
            // The id has already passed the NATIVE check, but UNKNOWN_TYPE still yields null. For
            // example, "moloco_test_placement" maps to VIDEO, so it gets
            // NativeAdForMediationMediumVideo.
            when (adUnitNativeTypeMap[adUnitId]) {
                SDKInitResponse.AdUnit.Native.Type.LOGO -> NativeAdForMediationSmall(activity, appLifecycleTrackerService, customUserEventBuilderService, audioService, adUnitId)
                SDKInitResponse.AdUnit.Native.Type.IMAGE -> NativeAdForMediationMediumImage(activity, appLifecycleTrackerService, customUserEventBuilderService, audioService, adUnitId)
                SDKInitResponse.AdUnit.Native.Type.VIDEO -> NativeAdForMediationMediumVideo(activity, appLifecycleTrackerService, customUserEventBuilderService, audioService, adUnitId)
                else -> null
            }
        } else {
            null
        }
    }

    override fun createNativeBanner(
        activity: Activity,
        appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
        adUnitId: String
    ): NativeBanner? {
        return if (canCreateAd<NativeBanner>(SDKInitResponse.AdUnit.InventoryType.NATIVE, adUnitId)) {
            // Same layout choice as createNativeAdForMediation, but these classes take
            // verifyBannerVisible instead of an audio service.
            when (adUnitNativeTypeMap[adUnitId]) {
                SDKInitResponse.AdUnit.Native.Type.LOGO -> NativeBannerSmall(
                    activity,
                    appLifecycleTrackerService,
                    customUserEventBuilderService,
                    adUnitId,
                    verifyBannerVisible,
                )
                SDKInitResponse.AdUnit.Native.Type.IMAGE -> NativeBannerMediumImage(
                    activity,
                    appLifecycleTrackerService,
                    customUserEventBuilderService,
                    adUnitId,
                    verifyBannerVisible,
                )
                SDKInitResponse.AdUnit.Native.Type.VIDEO -> NativeBannerMediumVideo(
                    activity,
                    appLifecycleTrackerService,
                    customUserEventBuilderService,
                    adUnitId,
                    verifyBannerVisible,
                )
                else -> null
            }
        } else {
            null
        }
    }

    override fun createRewardedInterstitial(activity: Activity, appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker, adUnitId: String): RewardedInterstitialAd? {
        // Rewarded ads draw on the REWARD_VIDEO id set.
        return if (canCreateAd<RewardedInterstitialAd>(SDKInitResponse.AdUnit.InventoryType.REWARD_VIDEO, adUnitId)) {
            com.moloco.sdk.internal.publisher.RewardedInterstitialAd(activity, appLifecycleTrackerService, customUserEventBuilderService, adUnitId)
        } else {
            null
        }
    }
}
