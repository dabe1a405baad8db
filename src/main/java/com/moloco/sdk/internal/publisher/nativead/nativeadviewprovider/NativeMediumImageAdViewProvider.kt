package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumImage
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeMediumImageData
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

/**
 * Builds the medium image template; returns null instead of a view when a required asset is
 * missing.
 */
public class NativeMediumImageAdViewProvider : NativeAdViewProvider {
    override fun createNativeAdView(
        activity: Activity,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: PreparedNativeAssets,
        onAssetClick: (assetId: Int?) -> Unit,
        onVastCompletionStatus: (isAdCompleted: Boolean) -> Unit,
        privacyEnabled: Boolean,
        onPrivacyClick: () -> Unit,
        onError: (assetId: Int) -> Unit
    ): View? {
        // Image, title, icon and CTA are required; any missing one aborts with null before a view
        // is created.
        val image = assets.provideMainImage(onAssetClick) ?: return null // Asset must be provided if ad should be displayed
        val title = assets.provideTitle(onAssetClick) ?: return null // Asset must be provided if ad should be displayed
        val icon = assets.provideIcon(onAssetClick) ?: return null // Asset must be provided if ad should be displayed
        val cta = assets.provideCTAText(onAssetClick) ?: return null // Asset must be provided if ad should be displayed
        // Sponsored and rating are optional and passed through as null when absent.
        val sponsored = assets.provideSponsored(onAssetClick) // Can be null
        val rating = assets.provideRating(onAssetClick) // Can be null
        // Create privacy onClick
        val privacyOnClick = createPrivacyOnClick(privacyEnabled, onPrivacyClick)
        // Create container onClick
        val containerOnClick = createContainerOnClick(onAssetClick)
        // Assets and click handlers are resolved before the Compose content, so the content only
        // reads the prepared values.
        return NativeAdComposeViewWrapper(activity) { modifier ->
            NativeMediumImage(
                modifier = modifier,
                data = NativeMediumImageData(
                    mainImage = image,
                    title = title,
                    sponsored = sponsored,
                    icon = icon,
                    rating = rating,
                    cta = cta,
                    privacyOnClick = privacyOnClick,
                    mainLinkOnClick = containerOnClick
                )
            )
        }
    }

    /**
     * Nothing to release here; the returned ComposeView is owned by the caller.
     */
    override fun destroy() {}
}

public fun PreparedNativeAssets.provideMainImage(onAssetIdClick: (assetId: Int?) -> Unit): NativeTemplateBaseData.Image? {
    // Asset id 1 holds the main image
    val mainImage = images[1]
    // Null when id 1 has no image, which makes createNativeAdView return null.
    return if (mainImage != null) NativeTemplateBaseData.Image(
        mainImage.precachedAssetUri,
        onClick = mainImage.createOnClick(onAssetIdClick)
    )
    else null
}
