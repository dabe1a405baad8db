/*
 * Adapts a bid-driven native ad so that a mediation layer can read its assets and report clicks
 * and impressions. Loading is delegated to an AdLoad that runs on its own main-thread scope and
 * calls back into recreateXenossNativeAd for each bid. That callback tears down any previous ad
 * and rebuilds the renderer ad, its scope and a show tracker, and the asset getters, click
 * handlers and impression handler all read that state. The video view is built lazily on first
 * access and cached until the ad is destroyed.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.ortb.model.Bid
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.internal.publisher.AdLoad
import com.moloco.sdk.internal.publisher.BUrlData
import com.moloco.sdk.internal.publisher.BannerAdShowListenerTracker
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideCTAText
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideDescription
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideIcon
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideMainImage
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideRating
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideSponsored
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.provideTitle
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.NativeAdForMediation
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

internal class NativeAdForMediationImpl(
    private val activity: Activity,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val audioService: AudioService,
    private val adUnitId: String,
    private val externalLinkHandler: ExternalLinkHandler,
    override val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements,
    ) : NativeAdForMediation {
    /**
     * Lives for the whole object and is cancelled only by destroy, unlike nativeAdScope, which is
     * replaced for each bid.
     */
    private val adLoadScope: CoroutineScope = MainScope()

    private var nativeAdScope: CoroutineScope? = null
    private var nativeAd: NativeAd? = null
    private var bUrlData: BUrlData? = null
    private var adShowListenerTracker: BannerAdShowListener? = null
    private var sdkEvents: SdkEvents? = null

    private var _video: VideoContainer? = null
    private var vastAdController: AdController? = null

    private val adLoader: AdLoad = AdLoad(
        scope = adLoadScope,
        adUnitId = adUnitId,
        recreateWebViewFn = ::recreateXenossNativeAd
    )

    /**
     * Releases everything tied to the current bid. The video goes first because its controller and
     * view belong to the ad being dropped.
     */
    private fun destroyAd(){
        destroyVideo()
        nativeAdScope?.cancel()
        nativeAdScope = null
        nativeAd = null
        adShowListenerTracker = null
        sdkEvents = null
        bUrlData = null
    }

    private fun destroyVideo() {
        _video?.destroyUnderlyingVideoComposeView()
        _video = null
        vastAdController?.destroy()
        vastAdController = null
    }

    /**
     * Clicks are reported only when the renderer ad says it handled the asset id. With no ad
     * loaded, null == true is false, so nothing is reported.
     */
    private fun handleAssetClick(assetId: Int?) {
        if (nativeAd?.handleAssetClick(assetId) == true) {
            interactionListener?.onGeneralClickHandled()

            adShowListenerTracker?.onAdClicked(
                adInfo = createAdInfo(adUnitId)
            )
        }
    }

    private fun handleVideoViewClick() {
        handleAssetClick(3)
    }

    /**
     * Each bid gets a fresh MainScope, so cancelling it in destroyAd stops only that ad's work.
     * Calling destroyAd first means a reload never leaves the old video controller or scope
     * running.
     */
    private fun recreateXenossNativeAd(bid: Bid): com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad {
        destroyAd()
        nativeAdScope = MainScope()

        val price = bid.price
        nativeAd = NativeAd(
            activity = activity,
            adm = bid.adm,
            scope = nativeAdScope!!,
            externalLinkHandler = externalLinkHandler,
        ) {
            // Applies this bid's price through substituteAuctionPrice in the renderer ad.
            it.substituteAuctionPrice(price)
        }

        sdkEvents = bid.ext?.sdkEvents
        // Stays null when the bid has no burl, so the tracker gets nothing to report for it.
        bUrlData = bid.burl?.let { BUrlData(it, bid.price) }
        // The tracker reads sdkEvents and bUrlData through lambdas, so it sees the fields as they
        // are at call time, including null after destroyAd.
        adShowListenerTracker = BannerAdShowListenerTracker(
            listener = null,
            appLifecycleTrackerService = appLifecycleTrackerService,
            customUserEventBuilderService = customUserEventBuilderService,
            provideSdkEvents = { sdkEvents },
            provideBUrlData = { bUrlData },
        )

        return nativeAd!!
    }

    override var interactionListener: NativeAdForMediation.InteractionListener? = null

    override fun destroy(){
        // The load scope is cancelled before the ad is torn down, so no coroutine on it can
        // rebuild an ad after destruction.
        adLoadScope.cancel()
        destroyAd()
        interactionListener = null
    }

    /**
     * Each asset getter returns null when no ad is loaded or the prepared assets lack that asset.
     * The empty lambda is passed as given.
     */
    override val callToActionText: String? get() = nativeAd?.preparedAssets?.provideCTAText {}?.text

    override val description get() = nativeAd?.preparedAssets?.provideDescription {}?.text

    override val iconUri get() = nativeAd?.preparedAssets?.provideIcon {}?.uri

    override val mainImageUri get() = nativeAd?.preparedAssets?.provideMainImage {}?.uri

    override val rating get() = nativeAd?.preparedAssets?.provideRating {}?.stars

    override val sponsorText get() = nativeAd?.preparedAssets?.provideSponsored {}?.text

    override val title get() = nativeAd?.preparedAssets?.provideTitle {}?.text

    override val video: View?
        get() {
            // Returns the cached container, so repeated reads give the same view and controller.
            _video?.let {
                return it
            }

            // Asset id 3 is the same id that handleVideoViewClick reports. If it holds no VAST ad,
            // null is returned and nothing is cached, so a later read tries again.
            val vastAd = nativeAd?.preparedAssets?.videos?.get(3)
                ?.vastAd
                ?: return null

            // The boolean and zero arguments after the mute state are passed exactly as shown. The
            // controller is stored before show() so that destroyVideo can release it.
            val vastAdController = AdController(
                vastAd,
                externalLinkHandler,
                activity,
                customUserEventBuilderService,
                audioService.isMediaVolumeOnMute(),
                false,
                0,
                0,
                0,
                false,
                false
            ).also {
                this.vastAdController = it
                it.show()
            }

            return VideoContainer(activity, vastAdController, ::handleVideoViewClick).also {
                _video = it
            }
        }

    override fun handleGeneralAdClick() {
        handleAssetClick(null)
    }

    override fun handleIconClick() {
        handleAssetClick(0)
    }

    /**
     * Each call forwards the impression to the renderer ad, the mediation listener and the show
     * tracker, in that order.
     */
    override fun handleImpression() {
        // Let xenoss track impression
        nativeAd?.trackImpression()

        interactionListener?.onImpressionHandled()

        adShowListenerTracker?.onAdShowSuccess(
            adInfo = createAdInfo(adUnitId)
        )
    }

    override fun handleMainImageClick() {
        handleAssetClick(1)
    }

    /**
     * Delegates to the loader's property, so the value is read live on each access.
     */
    override val isLoaded: Boolean by adLoader::isLoaded

    override fun load(
        bidResponseJson: String,
        listener: AdLoad.Listener?
    ) = adLoader.load(bidResponseJson, listener)

}
