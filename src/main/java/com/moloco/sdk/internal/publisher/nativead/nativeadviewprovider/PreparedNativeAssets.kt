/*
 * Turns prepared native ad assets into template data for the native ad UI. Each provider looks up
 * one entry by a fixed key in the images, titles or data collection, and returns null when that
 * entry is absent. Most providers attach a click handler only when the asset has a link. The CTA
 * always reports its id, and createContainerOnClick reports a null id for clicks outside any
 * asset.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAsset
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets

internal fun PreparedNativeAssets.provideIcon(
    onAssetIdClick: (assetId: Int?) -> Unit
): NativeTemplateBaseData.Image? =
    images[0]?.let { image ->
        NativeTemplateBaseData.Image(
            image.precachedAssetUri,
            onClick = image.createOnClick(onAssetIdClick)
        )
    }

internal fun PreparedNativeAssets.provideTitle(
    onAssetIdClick: (assetId: Int?) -> Unit
): NativeTemplateBaseData.TextField? =
    titles[4]?.let { title ->
        NativeTemplateBaseData.TextField(
            text = title.text,
            onClick = title.createOnClick(onAssetIdClick)
        )
    }

/**
 * Reads from titles like provideTitle but under key 6, so the description text also comes from a
 * title asset.
 */
internal fun PreparedNativeAssets.provideDescription(
    onAssetIdClick: (assetId: Int?) -> Unit
): NativeTemplateBaseData.TextField? =
    titles[6]?.let { title ->
        NativeTemplateBaseData.TextField(
            text = title.text,
            onClick = title.createOnClick(onAssetIdClick)
        )
    }

internal fun PreparedNativeAssets.provideSponsored(
    onAssetIdClick: (assetId: Int?) -> Unit
): NativeTemplateBaseData.TextField? =
    data[5]?.let { sponsored ->
        NativeTemplateBaseData.TextField(
            text = sponsored.value,
            onClick = sponsored.createOnClick(onAssetIdClick)
        )
    }

internal fun PreparedNativeAssets.provideRating(
    onAssetIdClick: (assetId: Int?) -> Unit
): NativeTemplateBaseData.Rating? =
    data[7]?.let { rating ->
        val ratingValue = rating.value.toFloatOrNull() ?: 0F
        // A value that does not parse as a float, such as "abc", gives 0 stars instead of dropping
        // the rating, while "4.5" gives 4.5 stars.
        NativeTemplateBaseData.Rating(
            stars = ratingValue,
            outOf = NativeTemplateBaseData.Rating.defaultOutOf,
            onClick = rating.createOnClick(onAssetIdClick)
        )
    }

/**
 * Unlike the other providers, the CTA handler is set even when the asset has no link.
 */
internal fun PreparedNativeAssets.provideCTAText(
    onAssetIdClick: (assetId: Int?) -> Unit
): NativeTemplateBaseData.CTA? =
    data[8]?.let { cta ->
        NativeTemplateBaseData.CTA(
            text = cta.value,
            onClick = { onAssetIdClick(cta.id) }
        )
    }

/**
 * If PreparedNativeAsset has a link - returns a function reporting its id, otherwise null.
 */
internal fun PreparedNativeAsset.createOnClick(
    onAssetIdClick: (assetId: Int?) -> Unit
): (() -> Unit)? {
    val onClick = { onAssetIdClick(id) }
    // When link is null the handler is discarded and the caller gets null instead.
    return if (link != null) onClick else null
}

/**
 * Returns onPrivacyClick if privacy is available, otherwise null.
 */
internal fun createPrivacyOnClick(
    isPrivacyAvailable: Boolean,
    onPrivacyClick: () -> Unit,
): (() -> Unit)? = if (isPrivacyAvailable) onPrivacyClick else null

/**
 * Runs onAssetIdClick with assetId as null.
 */
internal fun createContainerOnClick(onAssetIdClick: (assetId: Int?) -> Unit): (() -> Unit)? {
    // Never returns null: the handler always reports a null asset id, whereas asset handlers pass
    // their own id.
    return { onAssetIdClick(null) }
}
