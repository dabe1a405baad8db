/*
 * Holds the data for the medium image template: the main image plus the shared fields, which are
 * forwarded unchanged to NativeTemplateBaseData.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

/**
 * Only mainImage becomes a property here, and the other parameters exist just to feed the base
 * constructor.
 */
internal class NativeMediumImageData(
    val mainImage: NativeTemplateBaseData.Image,
    title: NativeTemplateBaseData.TextField,
    sponsored: NativeTemplateBaseData.TextField?,
    icon: NativeTemplateBaseData.Image,
    rating: NativeTemplateBaseData.Rating?,
    cta: NativeTemplateBaseData.CTA,
    privacyOnClick: (() -> Unit)?,
    mainLinkOnClick: (() -> Unit)?,
) : NativeTemplateBaseData(
    title = title,
    sponsored = sponsored,
    icon = icon,
    rating = rating,
    cta = cta,
    privacyOnClick = privacyOnClick,
    mainLinkOnClick = mainLinkOnClick,
)
