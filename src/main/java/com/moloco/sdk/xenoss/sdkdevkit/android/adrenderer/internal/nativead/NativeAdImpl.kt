/*
 * Implements NativeAd by handing loading, load state and prepared assets to a NativeAdLoader, and
 * by sending clicks and impressions through an ExternalLinkHandler and a NativeAdTracker. The
 * tracker is built lazily from the loader's parsed response, so tracking calls made before a
 * response exists do nothing and leave the tracker null for a later attempt.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdLoad
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

/**
 * Public access will be through [NativeAd] factory method.
 */
public class NativeAdImpl(
    activity: Activity,
    adm: String,
    scope: CoroutineScope,
    private val externalLinkHandler: ExternalLinkHandler,
    private val impressionTrackingUrlTransformer: (url: String) -> String,
) : NativeAd {

    private val adLoader: NativeAdLoader = NativeAdLoader(activity, adm, scope)
    private var tracker: NativeAdTracker? = null
    /**
     * Creates the tracker once a response exists; while the response is null it returns null and
     * tries again on the next call.
     */
    private fun getTracker(): NativeAdTracker? {
        // Lazy init
        if (tracker == null) {
            tracker = adLoader.nativeOrtbResponse?.let { nativeOrtbResponse ->
                NativeAdTracker(
                    impressionTrackers = nativeOrtbResponse.impressionTrackerUrls,
                    eventTrackers = nativeOrtbResponse.eventTrackers,
                    impressionTrackingUrlTransformer = impressionTrackingUrlTransformer
                )
            }
        }
        return tracker
    }

    override val isLoaded: StateFlow<Boolean> by adLoader::isLoaded

    override val preparedAssets: PreparedNativeAssets? by adLoader::preparedNativeAssets

    override val privacyButtonRequired: Boolean
        get() = adLoader.nativeOrtbResponse?.privacyUrl != null

    override fun load(timeout: Duration, listener: AdLoad.Listener?) {
        adLoader.load(timeout, listener)
    }

    /**
     * Prefers the clicked asset's own link; a null assetId, an unknown or failed asset, or an
     * asset without a link falls back to the response-level link. Returns true only when a link
     * was opened.
     */
    override fun handleAssetClick(assetId: Int?): Boolean {
        val link = assetId?.let {
            adLoader.preparedNativeAssets?.allNonFailedAssets?.get(assetId)?.originAsset?.link
        } ?: adLoader.nativeOrtbResponse?.link

        link?.let { l ->
            externalLinkHandler(l.url)
            getTracker()?.trackLink(link = l)
            return true
        }
        return false
    }

    override fun handlePrivacyClick() {
        adLoader.nativeOrtbResponse?.privacyUrl?.let { url ->
            externalLinkHandler(url)
        }
    }

    override fun trackImpression() {
        getTracker()?.trackImpressions()
    }
}
