package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.AdWebViewRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastAdRenderer

/**
 * How a banner or fullscreen renderer shows each kind of markup: VAST, MRAID and static HTML.
 */
class AggregatedOptions(
    val vastOptions: VastOptions,
    val mraidOptions: AdWebViewOptions,
    val staticOptions: AdWebViewOptions,
)

/**
 * [overrideSkipEnabled]: null follows the VAST document's skip offset, true makes the video
 * skippable after [overrideSkipEnabledDelaySeconds], false never skippable. [closeDelaySeconds]
 * delays the close button after the video, [decDelaySeconds] that of a DEC.
 */
class VastOptions(
    val startMuted: Boolean,
    val overrideSkipEnabled: Boolean?,
    val overrideSkipEnabledDelaySeconds: UInt,
    val closeDelaySeconds: UInt,
    val decDelaySeconds: UInt,
    val autoStoreOnSkip: Boolean,
    val autoStoreOnComplete: Boolean,
    val renderer: VastAdRenderer,
)

/**
 * closeDelaySeconds is a UInt, so it cannot be negative. MRAID and static HTML each get their own
 * instance, so their delays and renderers can differ.
 */
class AdWebViewOptions(
    val closeDelaySeconds: UInt,
    val renderer: AdWebViewRenderer,
)
