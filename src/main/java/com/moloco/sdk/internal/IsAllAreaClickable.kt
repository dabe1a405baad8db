package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.OverrideVastContainerOnClick

/**
 * Returns null when the whole ad area is clickable; otherwise returns no-op
 * click handlers that replace the container's own click handling.
 */
internal fun OverrideVastContainerOnClick(
    isAllAreaClickable: Boolean,
): OverrideVastContainerOnClick? = if (isAllAreaClickable) null else NoopClicks

/**
 * Created once on first use. Its handlers do nothing, so clicks outside the clickable parts are
 * ignored.
 */
private val NoopClicks by lazy { OverrideVastContainerOnClick({}, {}, {}) }
