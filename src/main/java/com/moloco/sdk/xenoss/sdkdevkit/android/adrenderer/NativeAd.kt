package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.NativeAdImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * Create a Native Ad instance.
 *
 * @param activity The Activity where the ad will be displayed.
 * @param adm The ad markup string.
 * @param scope The [CoroutineScope] to run the ad loading operations.
 * @param externalLinkHandler The [ExternalLinkHandler] for handling external link clicks.
 * @param impressionTrackingUrlTransformer A function to replace macros in impression tracking URLs.
 * @return The Native Ad instance.
 */
public fun NativeAd(
    activity: Activity,
    adm: String,
    scope: CoroutineScope = MainScope(),
    externalLinkHandler: ExternalLinkHandler = ExternalLinkHandler(
        activity
    ),
    impressionTrackingUrlTransformer: (url: String) -> String = doNotTransformUrl
): NativeAd = NativeAdImpl(
    activity = activity,
    adm = adm,
    scope = scope,
    externalLinkHandler = externalLinkHandler,
    impressionTrackingUrlTransformer = impressionTrackingUrlTransformer
)
