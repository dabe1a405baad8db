/*
 * Exposes a generic FullscreenAd as a publisher InterstitialAd. Destroy, isLoaded and load are
 * forwarded unchanged. Show wraps the publisher's listener in an InterstitialAdShowListenerTracker
 * before forwarding.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.InterstitialAd
import com.moloco.sdk.publisher.InterstitialAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal class InterstitialAdImpl(
    fullscreenAd: FullscreenAd<in InterstitialAdShowListener>,
    private val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
): InterstitialAd, com.moloco.sdk.publisher.FullscreenAd<InterstitialAdShowListener> {
    /**
     * The parameter accepts ads typed for any supertype of InterstitialAdShowListener. The cast
     * fixes the type to exactly InterstitialAdShowListener for the forwarding calls below.
     */
    private val fullscreenAd = fullscreenAd as FullscreenAd<InterstitialAdShowListener>
    override fun destroy() { fullscreenAd.destroy() }
    override val isLoaded: Boolean get() = fullscreenAd.isLoaded
    override fun load(bidResponseJson: String, listener: AdLoad.Listener?) = fullscreenAd.load(bidResponseJson, listener)
    /**
     * A null listener is still wrapped and passed on. The lambdas read sdkEvents and bUrlData from
     * fullscreenAd each time the tracker calls them, not once at show time.
     */
    override fun show(listener: InterstitialAdShowListener?) = fullscreenAd.show(
        InterstitialAdShowListenerTracker(
            listener = listener,
            customUserEventBuilderService = customUserEventBuilderService,
            appLifecycleTrackerService = appLifecycleTrackerService,
            provideSdkEvents = { fullscreenAd.sdkEvents },
            provideBUrlData = { fullscreenAd.bUrlData }
        )
    )
}
