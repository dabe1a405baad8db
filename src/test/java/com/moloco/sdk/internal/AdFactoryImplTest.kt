/*
 * Checks which ads AdFactoryImpl builds for each ad unit id, given an init response with one unit
 * of every inventory type, plus natives with and without a native type. A local helper tries all
 * seven create methods for one id and names those that return an ad, so each assertion states the
 * whole set allowed for that id. For native results it records the asset count of the ORTB request
 * requirements, which is where the native type shows.
 */
package com.moloco.sdk.internal

import androidx.activity.ComponentActivity
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.Init.SDKInitResponse.AdUnit.InventoryType
import com.moloco.sdk.Init.SDKInitResponse.AdUnit.Native
import com.moloco.sdk.NoAppLifecycleTracker
import com.moloco.sdk.NoCustomUserEvents
import com.moloco.sdk.adUnit
import com.moloco.sdk.internal.services.AudioService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFactoryImplTest {
    @Test
    fun `ads are made only for the init response's ad units of the matching inventory type, natives by native type`() {
        val response = SDKInitResponse.newBuilder()
            .addAdUnits(adUnit("banner", InventoryType.BANNER))
            .addAdUnits(adUnit("interstitial", InventoryType.INTERSTITIAL))
            .addAdUnits(adUnit("rewarded", InventoryType.REWARD_VIDEO))
            .addAdUnits(adUnit("logo", InventoryType.NATIVE, Native.Type.LOGO))
            .addAdUnits(adUnit("image", InventoryType.NATIVE, Native.Type.IMAGE))
            .addAdUnits(adUnit("no_native_type", InventoryType.NATIVE))
            .addAdUnits(adUnit("unknown_type", InventoryType.UNKNOWN))
            .build()
        val factory = AdFactoryImpl(response, NoCustomUserEvents)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Always reports the media volume as muted; only the mediation native create method takes
        // an audio service.
        val audio = object : AudioService {
            override fun isMediaVolumeOnMute() = true
        }

        // listOfNotNull drops every create call that returned null, so the result lists the kinds
        // made, in call order. A native whose request requirements or assets are null is dropped
        // the same way.
        fun made(adUnitId: String) = listOfNotNull(
            factory.createBanner(activity, NoAppLifecycleTracker, adUnitId)?.let { "banner" },
            factory.createBannerTablet(activity, NoAppLifecycleTracker, adUnitId)?.let { "tablet" },
            factory.createMREC(activity, NoAppLifecycleTracker, adUnitId)?.let { "mrec" },
            factory.createInterstitial(activity, NoAppLifecycleTracker, adUnitId)?.let { "interstitial" },
            factory.createRewardedInterstitial(activity, NoAppLifecycleTracker, adUnitId)?.let { "rewarded" },
            factory.createNativeAdForMediation(activity, NoAppLifecycleTracker, audio, adUnitId)?.nativeAdOrtbRequestRequirements?.assets?.size?.let { "mediation($it)" },
            factory.createNativeBanner(activity, NoAppLifecycleTracker, adUnitId)?.nativeAdOrtbRequestRequirements?.assets?.size?.let { "nativeBanner($it)" },
        )

        // A single BANNER unit serves all three banner sizes and nothing else.
        assertEquals(listOf("banner", "tablet", "mrec"), made("banner"))
        assertEquals(listOf("interstitial"), made("interstitial"))
        assertEquals(listOf("rewarded"), made("rewarded"))
        // The asset count follows the native type: a LOGO unit asks for 6 assets, an IMAGE unit
        // for 7.
        assertEquals(listOf("mediation(6)", "nativeBanner(6)"), made("logo"))
        assertEquals(listOf("mediation(7)", "nativeBanner(7)"), made("image"))
        // A native unit with no native type, an UNKNOWN unit and an id absent from the response
        // all get no ad.
        assertEquals(emptyList<String>(), made("no_native_type"))
        assertEquals(emptyList<String>(), made("unknown_type"))
        assertEquals(emptyList<String>(), made("not_in_response"))
        // The test placement id gets every kind, although the response has no unit for it, and its
        // natives ask for the same 7 assets as the IMAGE type.
        assertEquals(
            listOf("banner", "tablet", "mrec", "interstitial", "rewarded", "mediation(7)", "nativeBanner(7)"),
            made("moloco_test_placement"),
        )
    }
}
