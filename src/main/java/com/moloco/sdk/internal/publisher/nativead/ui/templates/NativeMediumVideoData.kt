/*
 * Adds the video to the base template fields and forwards the rest unchanged to
 * NativeTemplateBaseData, so instances can be passed anywhere that base type is expected.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel

class NativeMediumVideoData(
    val video: Video,
    title: NativeTemplateBaseData.TextField,
    sponsored: NativeTemplateBaseData.TextField?,
    icon: NativeTemplateBaseData.Image,
    rating: NativeTemplateBaseData.Rating?,
    cta: NativeTemplateBaseData.CTA,
    privacyOnClick: (() -> Unit)?,
    mainLinkOnClick: (() -> Unit)?
) : NativeTemplateBaseData(
    title = title,
    sponsored = sponsored,
    icon = icon,
    rating = rating,
    cta = cta,
    privacyOnClick = privacyOnClick,
    mainLinkOnClick = mainLinkOnClick
) {
    /**
     * Pairs the view model that VastRenderer plays with a nullable callback used for clicks on the
     * video area.
     */
    class Video(val vastAdViewModel: AdViewModel, val onClick: (() -> Unit)?)
}
