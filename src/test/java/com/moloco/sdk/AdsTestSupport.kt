/*
 * Helpers shared by the SDK's Robolectric tests. Builders create ad units and ORTB bid responses.
 * A loop that idles the main looper waits on asynchronous work. Recorders and empty
 * implementations replace the publisher listeners, persistent HTTP requests, app lifecycle tracker
 * and custom user events, so tests can assert on the exact callbacks and URLs produced.
 */
package com.moloco.sdk

import android.os.Looper
import com.moloco.sdk.Init.SDKInitResponse.AdUnit
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The native sub-message is set only when nativeType is given.
 */
fun adUnit(id: String, type: AdUnit.InventoryType, nativeType: AdUnit.Native.Type? = null): AdUnit =
    AdUnit.newBuilder().setId(id).setType(type).apply { nativeType?.let { setNative(AdUnit.Native.newBuilder().setType(it)) } }.build()

/**
 * Runs main-looper tasks that fall due within the next 50 ms of Robolectric's clock, by default.
 */
fun idleMain(millis: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Polls condition, idling the main looper and sleeping 10 ms between checks, and fails with "timed
 * out" after 10 seconds.
 */
fun waitUntil(condition: () -> Boolean) {
    // The deadline uses wall-clock time because the loop also sleeps the real thread.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        idleMain()
        Thread.sleep(10)
    }
}

/**
 * An ORTB bid response; its SDK event URLs are [eventsUrl]/<event name>.
 */
fun bidJson(adm: String, price: Float, burl: String, eventsUrl: String, player: String? = null): String = buildJsonObject {
    putJsonArray("seatbid") {
        addJsonObject {
            putJsonArray("bid") {
                addJsonObject {
                    put("adm", adm)
                    put("price", price)
                    put("burl", burl)
                    putJsonObject("ext") {
                        putJsonObject("sdk_events") {
                            listOf("onAdLoadSuccess", "onAdLoadFailed", "onAdShowSuccess", "onAdShowFailed", "onAdClicked", "onAdHidden")
                                .forEach { put(it, "$eventsUrl/$it") }
                        }
                        // player is raw JSON parsed into the ext object; a null player leaves the
                        // key out, and unparseable text throws.
                        player?.let { put("player", kotlinx.serialization.json.Json.parseToJsonElement(it)) }
                    }
                }
            }
        }
    }
}.toString()

/**
 * Records each publisher callback as "name(ad unit or error code)".
 */
class RecordingListener : AdLoad.Listener, BannerAdShowListener, InterstitialAdShowListener, RewardedInterstitialAdShowListener {
    // A thread-safe list, so callbacks can add entries while waitUntil reads the list.
    val calls = CopyOnWriteArrayList<String>()

    override fun onAdLoadSuccess(molocoAd: MolocoAd) { calls += "onAdLoadSuccess(${molocoAd.adUnitId})" }
    override fun onAdLoadFailed(molocoAdError: MolocoAdError) { calls += "onAdLoadFailed(${molocoAdError.errorType.errorCode})" }
    override fun onAdShowSuccess(adInfo: MolocoAd) { calls += "onAdShowSuccess(${adInfo.adUnitId})" }
    override fun onAdShowFailed(molocoAdError: MolocoAdError) { calls += "onAdShowFailed(${molocoAdError.errorType.errorCode})" }
    override fun onAdHidden(adInfo: MolocoAd) { calls += "onAdHidden(${adInfo.adUnitId})" }
    override fun onAdClicked(adInfo: MolocoAd) { calls += "onAdClicked(${adInfo.adUnitId})" }
    override fun onRewardedVideoStarted(adInfo: MolocoAd) { calls += "onRewardedVideoStarted(${adInfo.adUnitId})" }
    override fun onRewardedVideoCompleted(adInfo: MolocoAd) { calls += "onRewardedVideoCompleted(${adInfo.adUnitId})" }
    override fun onUserRewarded(adInfo: MolocoAd) { calls += "onUserRewarded(${adInfo.adUnitId})" }
}

/**
 * Records each URL instead of sending it, so tests can check which tracking URLs were requested.
 */
class RecordingHttpRequest : PersistentHttpRequest {
    val urls = CopyOnWriteArrayList<String>()

    override fun send(url: String) {
        urls += url
    }
}

/**
 * Overrides nothing, so only the interface's own members apply.
 */
object NoAppLifecycleTracker : AnalyticsApplicationLifecycleTracker

object NoCustomUserEvents : CustomUserEventBuilderService {
    /**
     * Returns an empty string for every timestamp and interaction.
     */
    override suspend fun userAdInteractionExtDataString(timestamp: Long, interaction: CustomUserEventBuilderService.UserInteraction) = ""
}
