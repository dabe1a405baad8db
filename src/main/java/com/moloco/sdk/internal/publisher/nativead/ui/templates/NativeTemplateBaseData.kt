/*
 * Holds the assets a native template renders. The title, icon and CTA are required. The sponsor
 * text, rating and the privacy and main-link click handlers may be null.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

open class NativeTemplateBaseData(
    val title: TextField,
    val sponsored: TextField?,
    val icon: Image,
    val rating: Rating?,
    val cta: CTA,
    val privacyOnClick: (() -> Unit)?,
    val mainLinkOnClick: (() -> Unit)?,
) {
    class TextField(
        val text: String,
        val onClick: (() -> Unit)? = null,
    )

    class Image(
        val uri: String,
        val onClick: (() -> Unit)?,
    )

    class Rating(
        val stars: Float,
        val outOf: Int,
        val onClick: (() -> Unit)?,
    ) {
        companion object {
            const val defaultOutOf = 5
        }
    }

    /**
     * Its onClick is not nullable, unlike every other handler here.
     */
    class CTA(
        val text: String,
        val onClick: () -> Unit,
    )
}
