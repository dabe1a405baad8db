/*
 * Declares the kotlinx.serialization model that NativeAdLoader decodes a native ad's markup into.
 * JSON keys that differ from the property names are mapped with SerialName. Fields with defaults
 * may be absent from the JSON, but a missing id, text, url, value, event or method makes decoding
 * fail, and the loader reports that failure as a load error.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The ORTB native response that a native bid's adm holds.
 */
@Serializable
internal class NativeOrtbResponse(
    val assets: List<Asset> = emptyList(),
    val link: Link? = null,
    @SerialName("imptrackers") val impressionTrackerUrls: List<String> = emptyList(),
    @SerialName("eventtrackers") val eventTrackers: List<EventTracker> = emptyList(),
    @SerialName("privacy") val privacyUrl: String? = null,
) {
    /**
     * NativeAdLoader treats only required == 1 as mandatory and checks title, data, img and video
     * in that order.
     */
    @Serializable
    class Asset(
        val id: Int,
        val required: Int = 0,
        val title: Title? = null,
        val img: Image? = null,
        val data: Data? = null,
        val video: Video? = null,
        val link: Link? = null,
    ) {
        @Serializable
        class Title(val text: String)

        @Serializable
        class Image(val url: String)

        @Serializable
        class Data(val value: String)

        @Serializable
        class Video(@SerialName("vasttag") val vastTag: String? = null)
    }

    /**
     * The same type serves both the ad-level link and each asset's link; trackLink sends its
     * clickTrackerUrls.
     */
    @Serializable
    class Link(val url: String, @SerialName("clicktrackers") val clickTrackerUrls: List<String> = emptyList())

    /**
     * [event] 1 is the impression, [method] 1 an image pixel (a plain GET).
     */
    @Serializable
    class EventTracker(val event: Int, val method: Int, val url: String? = null)
}
