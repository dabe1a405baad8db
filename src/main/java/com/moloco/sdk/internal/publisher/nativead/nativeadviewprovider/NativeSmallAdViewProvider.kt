/*
 * Builds a small native ad view from a title, icon and CTA, plus sponsored text and a rating, and
 * renders it with the NativeSmall template inside NativeAdComposeViewWrapper. The provider keeps
 * no state between calls, so each call only reads the given assets and returns a new view, or
 * null.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import android.view.View
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeSmall
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal class NativeSmallAdViewProvider : NativeAdViewProvider {

    /**
     * No controller or scope is held, so there is nothing to release.
     */
    override fun destroy() {
    }

    override fun createNativeAdView(activity: Activity,
                           customUserEventBuilderService: CustomUserEventBuilderService,
                           assets: PreparedNativeAssets,
                           onAssetClick: (assetId: Int?) -> Unit,
                           onVastCompletionStatus: (Boolean) -> Unit,
                           privacyButtonRequired: Boolean,
                           onPrivacyClick: () -> Unit,
                           onError: (Int) -> Unit
    ): View? {
        // Title, icon and CTA are mandatory: if any provider returns null, the view is abandoned
        // and null is returned.
        val title = assets.provideTitle(onAssetClick) ?: return null
        val icon = assets.provideIcon(onAssetClick) ?: return null
        val cta = assets.provideCTAText(onAssetClick) ?: return null
        // Sponsored text and rating are not checked here; whatever the assets return is passed to
        // the template as is.
        val sponsored = assets.provideSponsored(onAssetClick)
        val rating = assets.provideRating(onAssetClick)
        // Click handlers are built once, outside the composable lambda, so every composition of
        // the template reuses the same instances.
        val privacyOnClick = createPrivacyOnClick(
            privacyButtonRequired, onPrivacyClick
        )
        val mainLinkOnClick = createContainerOnClick(onAssetClick)

        // The modifier supplied by the wrapper is passed straight to NativeSmall, so the wrapper
        // controls the template's layout.
        return NativeAdComposeViewWrapper(activity) { modifier ->
            NativeSmall(
                modifier = modifier,
                data = NativeTemplateBaseData(
                    title = title,
                    sponsored = sponsored,
                    icon = icon,
                    rating = rating,
                    cta = cta,
                    privacyOnClick = privacyOnClick,
                    mainLinkOnClick = mainLinkOnClick,
                )
            )
        }
    }
}
