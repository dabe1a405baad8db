package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import com.moloco.sdk.publisher.createAdInfo
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.CreativeType
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Implementation of RewardedInterstitialAd with some additional functionalities.
 *
 * @param fullscreenAd Underlying FullscreenAd that all calls are forwarded to.
 * @param appLifecycleTrackerService Observes application lifecycle. Provides current state of the app (used for tracking) Foreground/Background.
 * @param customUserEventBuilderService Builds the Custom User Event Data.
 */
internal class RewardedInterstitialAdImpl(
    fullscreenAd: FullscreenAd<in RewardedInterstitialAdShowListener>,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val adUnitId: String,
) : RewardedInterstitialAd,
    com.moloco.sdk.publisher.FullscreenAd<RewardedInterstitialAdShowListener> {

    /**
     * The constructor accepts an ad typed for any supertype of the rewarded listener, so this cast
     * only narrows what may be passed in. It is unchecked because of type erasure, and it holds
     * because this class only hands the ad a RewardedInterstitialAdShowListener.
     */
    @Suppress("UNCHECKED_CAST")
    private val fullscreenAd = fullscreenAd as FullscreenAd<RewardedInterstitialAdShowListener>

    /**
     * Destroying is delegated; this wrapper holds no resources of its own.
     */
    override fun destroy() {
        fullscreenAd.destroy()
    }

    override val isLoaded: Boolean
        get() = fullscreenAd.isLoaded

    /**
     * Loading is forwarded unchanged. The listener may be null, and the ad's state is owned by the
     * wrapped ad.
     */
    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) {
        fullscreenAd.load(bidResponseJson, listener)
    }

    /**
     * Called by publisher. Creates wrapper around publisher listener to track ad interactions.
     *
     * Generates RewardedInterstitialAdShowListener for the Publisher rewarded listener and then creates a rewarded listener from it.
     */
    override fun show(adShowListener: RewardedInterstitialAdShowListener?) {
        // The publisher listener may be null. The event and bUrl providers are lambdas, so they
        // read the ad's current data each time they are invoked rather than a snapshot taken when
        // show is called.
        val trackerShowListener = RewardedInterstitialAdShowListenerTracker(
            adShowListener,
            appLifecycleTrackerService,
            customUserEventBuilderService,
            provideSdkEvents = { fullscreenAd.sdkEvents },
            provideBUrlData = {
                fullscreenAd.bUrlData
            }
        )

        // Create Rewarded Listener
        val rewardedListener = createRewardedListenerFromInterstitialListener(
            baseAdListener = trackerShowListener,
            isVastAd = fullscreenAd.creativeType == CreativeType.VAST
        )

        // Report the rewarded video completion only when VAST playback reports it completed (a skip
        // reports false)
        fullscreenAd.setVastCompletionStatusListener { isSuccess ->
            if (isSuccess) {
                rewardedListener.onRewardedVideoCompleted(
                    createAdInfo(adUnitId)
                )
            }
        }

        // Show Rewarded Listener
        fullscreenAd.show(rewardedListener)
    }
}
