/*
 * STAND-IN for the ad renderer's VAST controller (VAST parsing, the playlist of linear, companion
 * and DEC parts, media preparation). It reads the inline linear creative of the VAST XML (media
 * file, duration, skip offset, click-through, tracking events, the privacy icon), runs it as one
 * linear part on the stand-in VideoPlayer, fires the VAST tracking URLs and reports
 * DisplayStarted/ClickThrough/Skip/Complete/Dismiss/Error through AdControllerEvent. No wrappers,
 * companions or end cards.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueWrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.VastPrivacyIcon
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.StandInMedia
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction.Button
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import org.w3c.dom.Element
import org.xml.sax.InputSource
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory

/**
 * [overrideSkipEnabled]: null follows the VAST skip offset, true skips after
 * [overrideSkipEnabledDelaySeconds], false never.
 */
fun AdController(
    vastAd: String,
    externalLinkHandler: ExternalLinkHandler,
    context: Context,
    customUserEventBuilderService: CustomUserEventBuilderService,
    mute: Boolean,
    overrideSkipEnabled: Boolean?,
    overrideSkipEnabledDelaySeconds: Int,
    closeDelaySeconds: Int,
    decDelaySeconds: Int,
    autoStoreOnSkip: Boolean,
    autoStoreOnComplete: Boolean,
): AdController {
    // In this stub, decDelaySeconds is never used, because no DEC part follows the linear one. The
    // SDK's controller uses it to delay that part.
    val vast = parseVast(vastAd)
    val skipOffsetMillis = when (overrideSkipEnabled) {
        null -> vast?.skipOffsetMillis
        true -> overrideSkipEnabledDelaySeconds * 1000L
        false -> null
    }
    return StandInAdController(
        vast, externalLinkHandler, context, customUserEventBuilderService, mute, skipOffsetMillis,
        closeDelaySeconds, autoStoreOnSkip, autoStoreOnComplete,
    )
}

/**
 * True when [xml] is a VAST document with a media file to play.
 */
internal fun isPlayableVast(xml: String): Boolean = parseVast(xml)?.mediaUri != null

private class Vast(
    val mediaUri: String?,
    val durationMillis: Long,
    val skipOffsetMillis: Long?,
    val clickThrough: String?,
    /** Tracking URLs by VAST event name, plus "impression", "error" and "clickTracking". */
    val tracking: Map<String, List<String>>,
    val icon: Icon?,
)

private class Icon(val resource: VastResource?, val width: Int?, val height: Int?, val clickThrough: String?, val clickTracking: List<String>, val viewTracking: List<String>)

/**
 * In this stub, only the first Linear element and its first MediaFile are read. A VAST Wrapper,
 * which has no Linear element of its own, makes first() throw, so this returns null. A VAST player
 * would instead follow the wrapper to the document it points to. Companion ads are not read at
 * all.
 */
private fun parseVast(xml: String): Vast? = try {
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
    fun Element.all(tag: String) = getElementsByTagName(tag).let { list -> (0 until list.length).map { list.item(it) as Element } }
    fun Element.text(tag: String) = all(tag).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }
    fun Element.texts(tag: String) = all(tag).mapNotNull { it.textContent.trim().takeIf(String::isNotEmpty) }
    val root = doc.documentElement
    val linear = root.all("Linear").first()
    val duration = linear.text("Duration")?.let(::vastTimeMillis) ?: 0L
    val tracking = linear.all("Tracking").groupBy({ it.getAttribute("event") }, { it.textContent.trim() }) +
        mapOf("impression" to root.texts("Impression"), "error" to root.texts("Error"), "clickTracking" to linear.texts("ClickTracking"))
    val skipOffset = linear.getAttribute("skipoffset").takeIf { it.isNotEmpty() }?.let {
        if (it.endsWith("%")) duration * it.dropLast(1).toLong() / 100 else vastTimeMillis(it)
    }
    val icon = root.all("Icon").firstOrNull()?.let { icon ->
        val resource = icon.text("StaticResource")?.let { VastResource.Static(it) }
            ?: icon.text("IFrameResource")?.let { VastResource.IFrame(it) }
            ?: icon.text("HTMLResource")?.let { VastResource.HTML(it) }
        Icon(
            resource, icon.getAttribute("width").toIntOrNull(), icon.getAttribute("height").toIntOrNull(),
            icon.text("IconClickThrough"), icon.texts("IconClickTracking"), icon.texts("IconViewTracking"),
        )
    }
    Vast(linear.text("MediaFile"), duration, skipOffset, linear.text("ClickThrough"), tracking, icon)
} catch (e: Exception) {
    null
}

/** "HH:MM:SS" or "HH:MM:SS.mmm". */
private fun vastTimeMillis(time: String): Long {
    val (h, m, s) = time.trim().split(':')
    return (h.toLong() * 3600 + m.toLong() * 60) * 1000 + (s.toDouble() * 1000).toLong()
}

private fun fire(urls: List<String>?) = urls?.forEach { PersistentHttpRequest().send(it) }

private class StandInAdController(
    private val vast: Vast?,
    private val externalLinkHandler: ExternalLinkHandler,
    context: Context,
    customUserEventBuilderService: CustomUserEventBuilderService,
    mute: Boolean,
    private val skipOffsetMillis: Long?,
    private val closeDelaySeconds: Int,
    private val autoStoreOnSkip: Boolean,
    private val autoStoreOnComplete: Boolean,
    private val scope: CoroutineScope = MainScope(),
    private val icon: VastPrivacyIcon = VastPrivacyIcon(
        vast?.icon?.resource, vast?.icon?.width, vast?.icon?.height, vast?.icon?.clickThrough, scope, context,
        customUserEventBuilderService, externalLinkHandler,
        { fire(vast?.icon?.clickTracking) }, { fire(vast?.icon?.viewTracking) },
    ),
) : AdController, LinearViewModel, LinearController, StandInMedia, VastPrivacyIcon by icon {
    private val events = Channel<AdControllerEvent>(Channel.UNLIMITED)
    private val fired = mutableSetOf<String>()
    private var displayed = false
    private var playing = false
    private var positionMillis = 0L

    override val event = events.receiveAsFlow()
    override val viewModel: LinearViewModel get() = this
    override val durationMillis = vast?.durationMillis ?: 0L
    override val videoUri = vast?.mediaUri.orEmpty()
    override val startFromMillis = MutableStateFlow<ValueWrapper<Long>?>(null)
    override val mute = MutableStateFlow(mute)
    override val canSkipAfterSeconds = MutableStateFlow<Int?>(null)
    override val hasClickThrough = vast?.clickThrough != null
    override val canReplay = MutableStateFlow(false)
    override val ctaAvailable = MutableStateFlow(hasClickThrough)
    override val currentAdPart = MutableStateFlow<AdViewModel.AdPart?>(null)
    override val goNextAction = MutableStateFlow<AdViewModel.GoNextAction?>(AdViewModel.GoNextAction.NotAvailable)

    override fun show() {
        if (vast?.mediaUri == null) onError("No VAST media file") else play()
    }

    private fun play() {
        positionMillis = 0
        canSkipAfterSeconds.value = skipOffsetMillis?.let { ((it + 999) / 1000).toInt() }
        startFromMillis.value = ValueWrapper(0L)
        currentAdPart.value = AdViewModel.AdPart.Linear(this, isLoading = false)
    }

    private fun track(event: String) = fire(vast?.tracking?.get(event))

    private fun trackOnce(event: String) {
        if (fired.add(event)) track(event)
    }

    override fun onProgress(progress: PlaybackProgress) {
        positionMillis = progress.positionMillis
        val quartiles = listOf(1 to "firstQuartile", 2 to "midpoint", 3 to "thirdQuartile")
        quartiles.forEach { (q, name) -> if (positionMillis * 4 >= durationMillis * q) trackOnce(name) }
        skipOffsetMillis?.let { canSkipAfterSeconds.value = ((it - positionMillis + 999) / 1000).coerceAtLeast(0).toInt() }
        if (positionMillis >= durationMillis) finish(AdControllerEvent.Complete, "complete", autoStoreOnComplete)
    }

    override fun onSkip() = finish(AdControllerEvent.Skip, "skip", autoStoreOnSkip)

    /**
     * Ends the linear part, completed or skipped; the ad can then be replayed or closed after the
     * close delay.
     */
    private fun finish(event: AdControllerEvent, trackingEvent: String, autoStore: Boolean) {
        if (currentAdPart.value == null) return
        track(trackingEvent)
        events.trySend(event)
        if (autoStore) vast?.clickThrough?.let(externalLinkHandler::invoke)
        canSkipAfterSeconds.value = null
        currentAdPart.value = null
        canReplay.value = true
        goNextAction.value = if (closeDelaySeconds > 0) AdViewModel.GoNextAction.RequiresDelay(closeDelaySeconds) else AdViewModel.GoNextAction.Available
    }

    override fun onReplay() {
        canReplay.value = false
        goNextAction.value = AdViewModel.GoNextAction.NotAvailable
        play()
    }

    override fun onCTA() = onClickThrough(CustomUserEventBuilderService.UserInteraction.Position())

    override fun onClickThrough(position: CustomUserEventBuilderService.UserInteraction.Position) {
        val link = vast?.clickThrough ?: return
        track("clickTracking")
        externalLinkHandler(link)
        events.trySend(AdControllerEvent.ClickThrough)
    }

    override fun onGoNextAction() {
        if (goNextAction.value == AdViewModel.GoNextAction.Available) events.trySend(AdControllerEvent.Dismiss)
    }

    override fun onGoNextActionDelayPassed() {
        goNextAction.value = AdViewModel.GoNextAction.Available
    }

    override fun onMuteChange(muted: Boolean) {
        mute.value = muted
        track(if (muted) "mute" else "unmute")
    }

    override fun onError(message: String?) {
        track("error")
        events.trySend(AdControllerEvent.Error)
        currentAdPart.value = null
        goNextAction.value = AdViewModel.GoNextAction.Available
    }

    override fun onDisplayStarted() {
        if (displayed) return
        displayed = true
        playing = true
        track("impression")
        track("start")
        events.trySend(AdControllerEvent.DisplayStarted)
    }

    override fun onIsPlaying(isPlaying: Boolean) {
        if (displayed && isPlaying != playing && positionMillis < durationMillis) track(if (isPlaying) "resume" else "pause")
        playing = isPlaying
    }

    override fun onButtonRendered(button: Button) {}

    override fun onButtonUnRendered(buttonType: Button.ButtonType) {}

    override fun destroy() {
        icon.destroy()
        scope.cancel()
        currentAdPart.value = null
    }
}
