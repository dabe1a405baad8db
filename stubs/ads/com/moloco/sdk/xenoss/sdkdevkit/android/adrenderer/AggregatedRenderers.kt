/*
 * STAND-IN for the ad renderer's banner and fullscreen ads (the web view renderer of HTML and MRAID
 * markup with its bridge, the VAST player, DEC end cards). VAST markup plays on the stand-in VAST
 * controller inside the VastOptions renderer; any other markup is loaded as HTML into a plain
 * WebView inside the AdWebViewOptions renderer, where a tap counts as a click on the markup's
 * first link. Load succeeds for playable VAST or non-blank HTML. Show, click, close, VAST
 * completion and errors reach the project's listener and isAdDisplaying. DEC is not rebuilt.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.DEC
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyVanillaActivityAndJetpackComposeCompatibility
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdControllerEvent
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.isPlayableVast
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.time.Duration

/**
 * In this stub, dec is never used, so no DEC end card follows the ad. The SDK's aggregated
 * renderer takes it to build one.
 */
fun AggregatedBanner(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adm: String,
    dec: DEC?,
    aggregatedOptions: AggregatedOptions,
): Banner<AggregatedAdShowListener> = StandInBanner(StandInAd(activity, customUserEventBuilderService, adm), aggregatedOptions)

/**
 * As with the banner, dec is not used here.
 */
fun AggregatedFullscreenAd(
    activity: Activity,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adm: String,
    dec: DEC?,
): FullscreenAd<AggregatedAdShowListener, AggregatedOptions> = StandInFullscreenAd(StandInAd(activity, customUserEventBuilderService, adm))

/**
 * The markup of one ad and the view that shows it.
 */
private class StandInAd(
    val activity: Activity,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val adm: String,
) {
    private val scope = MainScope()
    private val externalLinkHandler = ExternalLinkHandler(activity)
    private var controller: AdController? = null
    val isLoaded = MutableStateFlow(false)
    var creativeType: CreativeType? = null

    fun load(listener: AdLoad.Listener?) {
        creativeType = when {
            adm.contains("<VAST") && isPlayableVast(adm) -> CreativeType.VAST
            !adm.contains("<VAST") && adm.isNotBlank() -> CreativeType.HTML
            else -> null
        }
        isLoaded.value = creativeType != null
        if (creativeType == null) listener?.onLoadError() else listener?.onLoad()
    }

    /**
     * The ad's view; [onClose] runs when the ad is closed.
     */
    fun createView(options: AggregatedOptions, listener: () -> VastAdShowListener?, onClose: () -> Unit): View =
        ComposeView(activity).apply {
            applyVanillaActivityAndJetpackComposeCompatibility()
            if (creativeType == CreativeType.VAST) {
                val vast = options.vastOptions
                val controller = AdController(
                    adm, externalLinkHandler, activity, customUserEventBuilderService, vast.startMuted,
                    vast.overrideSkipEnabled, vast.overrideSkipEnabledDelaySeconds.toInt(), vast.closeDelaySeconds.toInt(),
                    vast.decDelaySeconds.toInt(), vast.autoStoreOnSkip, vast.autoStoreOnComplete,
                ).also { controller = it }
                controller.event.onEach {
                    when (it) {
                        AdControllerEvent.ClickThrough -> listener()?.onClick()
                        AdControllerEvent.Complete -> listener()?.onVastCompletionStatus(true)
                        AdControllerEvent.Skip -> listener()?.onVastCompletionStatus(false)
                        AdControllerEvent.Error -> listener()?.onShowError()
                        AdControllerEvent.Dismiss -> onClose()
                        AdControllerEvent.DisplayStarted -> {}
                    }
                }.launchIn(scope)
                setContent { vast.renderer(controller) }
                controller.show()
            } else {
                val web = if (adm.contains("mraid.js")) options.mraidOptions else options.staticOptions
                val webView = adWebView { listener()?.onClick() }
                setContent { web.renderer(webView, web.closeDelaySeconds.toInt(), onClose) }
            }
        }

    @SuppressLint("ClickableViewAccessibility")
    private fun adWebView(onClick: () -> Unit) = WebView(activity).apply {
        val firstLink = Regex("""href\s*=\s*["']([^"']+)["']""").find(adm)?.groupValues?.get(1)
        fun click(url: String?) {
            url?.let(externalLinkHandler::invoke)
            onClick()
        }
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                click(request.url.toString())
                return true
            }
        }
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) click(firstLink)
            false
        }
        loadDataWithBaseURL(null, adm, "text/html", "utf-8", null)
    }

    fun destroy() {
        controller?.destroy()
        controller = null
        scope.cancel()
    }
}

private class StandInBanner(private val ad: StandInAd, private val options: AggregatedOptions) :
    Banner<AggregatedAdShowListener>(ad.activity) {
    override var adShowListener: AggregatedAdShowListener? = null
    override val isLoaded = ad.isLoaded
    override val isAdDisplaying = MutableStateFlow(false)

    /**
     * In this stub, timeout is not used and onLoadTimeout is never called, because loading
     * finishes at once from the markup alone. The SDK's renderer reports a timeout when loading
     * takes longer than timeout.
     */
    override fun load(timeout: Duration, listener: AdLoad.Listener?) {
        ad.load(object : AdLoad.Listener {
            override fun onLoad() {
                addView(ad.createView(options, { adShowListener }) {}, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                isAdDisplaying.value = isAttachedToWindow
                listener?.onLoad()
            }

            override fun onLoadTimeout() {
                listener?.onLoadTimeout()
            }

            override fun onLoadError() {
                listener?.onLoadError()
            }
        })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAdDisplaying.value = childCount > 0
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isAdDisplaying.value = false
    }

    override fun destroy() {
        ad.destroy()
        removeAllViews()
        isAdDisplaying.value = false
    }
}

/**
 * Shows the ad over the activity's content until it is closed.
 */
private class StandInFullscreenAd(private val ad: StandInAd) : FullscreenAd<AggregatedAdShowListener, AggregatedOptions> {
    private var view: View? = null
    override val isLoaded = ad.isLoaded
    override val isAdDisplaying = MutableStateFlow(false)
    override val creativeType: CreativeType? get() = ad.creativeType

    override fun load(timeout: Duration, listener: AdLoad.Listener?) = ad.load(listener)

    override fun show(options: AggregatedOptions, listener: AggregatedAdShowListener?) {
        if (view != null || !isLoaded.value) return
        val content = ad.activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        view = ad.createView(options, { listener }, ::close).also {
            content.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        isAdDisplaying.value = true
    }

    private fun close() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
        isAdDisplaying.value = false
    }

    override fun destroy() {
        close()
        ad.destroy()
    }
}
