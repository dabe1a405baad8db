/*
 * Renders a native ad as a banner view. The public NativeBanner function only builds
 * NativeBannerRenderer, which wraps a NativeAd loaded from the markup. On a successful load the
 * renderer asks the view provider for a view built from the prepared assets and adds it; from then
 * on isAdDisplaying follows window attachment. Clicks, privacy taps and errors from that view go
 * back to the NativeAd and the show listener. destroy tears down the provider, the coroutine scope
 * and the child views.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import android.view.View
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.time.Duration

/**
 * A banner that shows the native ad of [markup] in the view [nativeAdViewProvider] builds from its
 * prepared assets. Asset clicks open the asset's link, are tracked and reach the listener; the
 * impression is tracked when the ad first shows.
 */
public fun NativeBanner(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    markup: String,
    nativeAdViewProvider: NativeAdViewProvider,
    externalLinkHandler: ExternalLinkHandler,
    impressionTrackingUrlTransformer: (url: String) -> String = doNotTransformUrl,
): Banner<NativeAdShowListener> = NativeBannerRenderer(
    activity, customUserEventBuilderService, markup, nativeAdViewProvider, externalLinkHandler,
    impressionTrackingUrlTransformer,
)

private class NativeBannerRenderer(
    private val activity: Activity,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    markup: String,
    private val nativeAdViewProvider: NativeAdViewProvider,
    externalLinkHandler: ExternalLinkHandler,
    impressionTrackingUrlTransformer: (url: String) -> String,
) : Banner<NativeAdShowListener>(activity) {
    // Main-dispatcher scope handed to NativeAd; destroy cancels it, which stops any NativeAd work
    // started in it.
    private val scope = MainScope()
    private val nativeAd = NativeAd(activity, markup, scope, externalLinkHandler, impressionTrackingUrlTransformer)
    private var adView: View? = null
    // Ensures the impression is tracked at most once per renderer, even across detach and
    // reattach.
    private var impressionTracked = false

    override var adShowListener: NativeAdShowListener? = null
    override val isLoaded = MutableStateFlow(false)
    override val isAdDisplaying = MutableStateFlow(false)

    override fun load(timeout: Duration, listener: AdLoad.Listener?) {
        nativeAd.load(timeout, object : AdLoad.Listener {
            override fun onLoad() {
                // No view (a required asset is missing) fails the load.
                val view = nativeAd.preparedAssets?.let(::createAdView) ?: return onLoadError()
                adView = view
                addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                // The banner may already be attached when loading finishes, so display state is
                // checked now instead of waiting for the next attach.
                updateDisplaying()
                isLoaded.value = true
                listener?.onLoad()
            }

            override fun onLoadTimeout() {
                listener?.onLoadTimeout()
            }

            override fun onLoadError() {
                listener?.onLoadError()
            }
        })
    }

    // The listener hears onClick only when handleAssetClick reports that it opened a link. Every
    // asset error becomes onShowError, and the asset id is dropped.
    private fun createAdView(assets: PreparedNativeAssets) =
        nativeAdViewProvider.createNativeAdView(
            activity,
            customUserEventBuilderService,
            assets,
            onAssetClick = { assetId ->
                if (nativeAd.handleAssetClick(assetId)) adShowListener?.onClick()
            },
            onVastCompletionStatus = { adShowListener?.onVastCompletionStatus(it) },
            privacyButtonRequired = nativeAd.privacyButtonRequired,
            onPrivacyClick = nativeAd::handlePrivacyClick,
            onError = { adShowListener?.onShowError() },
        )

    private fun updateDisplaying() {
        // Showing needs both a view and a window. Before load or after destroy adView is null, so
        // attaching alone shows nothing.
        val displaying = adView != null && isAttachedToWindow
        if (displaying && !impressionTracked) {
            impressionTracked = true
            nativeAd.trackImpression()
        }
        isAdDisplaying.value = displaying
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateDisplaying()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateDisplaying()
    }

    override fun destroy() {
        // After these steps the renderer reports not loaded and not displaying, so observers of
        // both flows see the teardown.
        nativeAdViewProvider.destroy()
        scope.cancel()
        removeAllViews()
        adView = null
        isLoaded.value = false
        isAdDisplaying.value = false
    }
}
