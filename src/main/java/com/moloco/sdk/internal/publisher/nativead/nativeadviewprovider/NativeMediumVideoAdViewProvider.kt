/*
 * Builds a native ad view that shows a title, icon, CTA and a VAST video, with optional sponsored
 * text and rating, rendered through a Compose wrapper. createNativeAdView returns null when a
 * required asset is missing. Otherwise it tears down any earlier controller and coroutine scope,
 * starts a new AdController on a fresh main scope, and forwards the controller's error, skip and
 * complete events to the caller's callbacks. The controller and scope are kept in fields so
 * destroy can release them, which means one provider drives at most one live video at a time.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumVideo
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumVideoData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class NativeMediumVideoAdViewProvider(
    private val externalLinkHandler: ExternalLinkHandler,
) : NativeAdViewProvider {

    /**
     * Controller of the video currently shown; it is null before the first successful
     * createNativeAdView and after destroy.
     */
    private var vastAdController: AdController? = null
    /**
     * Scope that collects the controller's events; it is cancelled together with the controller in
     * destroy.
     */
    private var scope: CoroutineScope? = null

    override fun createNativeAdView(activity: Activity,
                           customUserEventBuilderService: CustomUserEventBuilderService,
                           assets: PreparedNativeAssets,
                           onAssetClick: (assetId: Int?) -> Unit,
                           onVastCompletionStatus: (Boolean) -> Unit,
                           privacyButtonRequired: Boolean,
                           onPrivacyClick: () -> Unit,
                           onError: (Int) -> Unit
    ): View? {
        // Required assets are checked before any field is touched, so a missing title, icon, CTA
        // or video returns null and leaves an earlier video running.
        val title = assets.provideTitle(onAssetClick) ?: return null
        val icon = assets.provideIcon(onAssetClick) ?: return null
        val cta = assets.provideCTAText(onAssetClick) ?: return null
        // Id of the video asset; it is also the id reported through onError.
        val videoAssetId = 3
        val video: PreparedNativeAsset.Video = assets.videos[videoAssetId] ?: return null

        // Releases the controller and scope from a previous call, so their event collection stops
        // before the fields are overwritten.
        destroy()

        scope = MainScope()
        val controller = AdController(
            video.vastAd,
            externalLinkHandler,
            activity,
            customUserEventBuilderService,
            true,
            false,
            0,
            0,
            0,
            false,
            false,
        )
        vastAdController = controller
        controller.apply {
            // Skip reports false and Complete reports true to onVastCompletionStatus, Error
            // reports the video asset id, and all other events are ignored.
            event.onEach { adEvent ->
                when (adEvent) {
                    AdControllerEvent.Error -> onError(videoAssetId)
                    AdControllerEvent.Skip -> onVastCompletionStatus(false)
                    AdControllerEvent.Complete -> onVastCompletionStatus(true)
                    else -> {}
                }
            }.launchIn(scope!!)
            show()
        }

        // The same controller instance is handed to the composable, so the rendered video and the
        // event collector above observe one playback.
        return NativeAdComposeViewWrapper(activity) { modifier ->
            NativeMediumVideo(
                modifier = modifier,
                data = NativeMediumVideoData(
                    video = NativeMediumVideoData.Video(
                        controller,
                        video.createOnClick(onAssetClick)
                    ),
                    title = title,
                    sponsored = assets.provideSponsored(onAssetClick),
                    icon = icon,
                    rating = assets.provideRating(onAssetClick),
                    cta = cta,
                    privacyOnClick = createPrivacyOnClick(
                        privacyButtonRequired, onPrivacyClick
                    ),
                    mainLinkOnClick = createContainerOnClick(onAssetClick),
                )
            )
        }
    }

    /**
     * With both fields already null this does nothing, so repeated calls are harmless;
     * createNativeAdView also calls it before building a new video.
     */
    override fun destroy() {
        vastAdController?.destroy()
        vastAdController = null
        scope?.cancel()
        scope = null
    }
}
