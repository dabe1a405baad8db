package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model

/**
 * A VAST creative or icon resource, as the VAST document gives it.
 */
sealed class VastResource {
    class Static(val url: String) : VastResource()
    class IFrame(val url: String) : VastResource()
    class HTML(val html: String) : VastResource()
}
