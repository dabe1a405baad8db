package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import android.webkit.WebView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable

/**
 * A VAST resource ready to show: an image address, or a web view holding its HTML or iframe.
 */
sealed class PreparedVastResource {
    class Image(val uri: String) : PreparedVastResource()
    class Web(val webView: WebView) : PreparedVastResource()
}

/**
 * Only a web resource holds something to release. Its web view must not be used after destroy.
 */
class PreparedVastResourceHandler(val resource: PreparedVastResource) : Destroyable {
    override fun destroy() {
        (resource as? PreparedVastResource.Web)?.webView?.destroy()
    }
}

/**
 * Wraps a value so that setting an equal one again still reaches a StateFlow's collectors.
 */
class ValueWrapper<T>(val value: T)

/**
 * durationMillis can be 0 before the duration is known; LinearPart guards its division.
 */
class PlaybackProgress(val positionMillis: Long, val durationMillis: Long)
