/*
 * STAND-IN for the ad renderer's VAST resource preparation (image caching, web views for HTML and
 * iframe resources with end-card controls). A static resource is shown from its address; HTML and
 * iframe resources load in a plain WebView whose link clicks open outside the app.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

internal fun prepareVastResource(
    vastResource: VastResource,
    context: Context,
    customUserEventBuilderService: CustomUserEventBuilderService,
    externalLinkHandler: ExternalLinkHandler,
    initialWidthPx: Int,
    initialHeightPx: Int,
    onEndCardCloseClick: () -> Unit,
    onEndCardCtaClick: () -> Unit,
): PreparedVastResourceHandler {
    fun webView() = WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(initialWidthPx, initialHeightPx)
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                externalLinkHandler(request.url.toString())
                onEndCardCtaClick()
                return true
            }
        }
    }
    return PreparedVastResourceHandler(
        when (vastResource) {
            is VastResource.Static -> PreparedVastResource.Image(vastResource.url)
            is VastResource.IFrame -> PreparedVastResource.Web(webView().apply { loadUrl(vastResource.url) })
            is VastResource.HTML -> PreparedVastResource.Web(
                webView().apply { loadDataWithBaseURL(null, vastResource.html, "text/html", "utf-8", null) },
            )
        },
    )
}
