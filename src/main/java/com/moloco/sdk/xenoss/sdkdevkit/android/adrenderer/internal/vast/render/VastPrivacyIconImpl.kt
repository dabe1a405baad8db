/*
 * Prepares a VAST privacy icon resource once in a coroutine on the given scope, publishes it
 * through a StateFlow, and forwards display and click events to optional tracking callbacks. The
 * prepared handler is held in a MutableStateFlow, which the public flow maps down to its resource.
 * destroy releases the handler and sets that state to null.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import android.content.Context

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.model.VastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private class VastPrivacyIconImpl(
    private val icon: VastResource?,
    widthPx: Int?,
    heightPx: Int?,
    private val clickLink: String?,
    // Scope in which the icon is prepared and the StateFlow is shared.
    scope: CoroutineScope,
    context: Context,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val externalLinkHandler: ExternalLinkHandler,
    private val trackClick: (() -> Unit)?,
    private val trackDisplay: (() -> Unit)?,
) : VastPrivacyIcon {

    /**
     * Holds the prepared handler so destroy can release it; stays null until preparation succeeds,
     * and also stays null when icon is null.
     */
    private val iconResourceHandler = MutableStateFlow<PreparedVastResourceHandler?>(null)

    init {
        scope.launch {
            // Initialize VAST private icon render.
            var acquiredIcon: PreparedVastResourceHandler? = null
            try {
                icon?.let {
                    // A missing width or height is passed as 0 rather than null.
                    acquiredIcon = prepareVastResource(
                        vastResource = it,
                        context = context,
                        customUserEventBuilderService = customUserEventBuilderService,
                        externalLinkHandler = externalLinkHandler,
                        initialWidthPx = widthPx ?: 0,
                        initialHeightPx = heightPx ?: 0,
                        onEndCardCloseClick = {}, // No-op, irrelevant for the privacy icon.
                        onEndCardCtaClick = {}, // No-op, irrelevant for the privacy icon.
                    )
                }
                iconResourceHandler.value = acquiredIcon
            } catch (e: Exception) {
                // Releases any handler acquired before the failure, then clears stored state
                // through destroy.
                acquiredIcon?.destroy()
                destroy()
            }
        }
    }

    /**
     * Exposes only the handler's resource, which is null before preparation or after destroy; with
     * WhileSubscribed, the upstream is collected in scope only while subscribers exist.
     */
    override val vastPrivacyIcon: StateFlow<PreparedVastResource?> = iconResourceHandler
        .map { it?.resource }
        .stateIn(
            scope = scope,
            started = SharingStarted.WhileSubscribed(),
            initialValue = null,
        )

    /**
     * Called from the init failure path as well as by owners; setting the value to null makes a
     * repeated call do nothing.
     */
    override fun destroy() {
        iconResourceHandler.value?.destroy()
        iconResourceHandler.value = null
    }

    override fun onVastPrivacyIconDisplayed() {
        trackDisplay?.invoke()
    }

    override fun onVastPrivacyIconClick() {
        // Without a click link, the click is neither tracked nor opened; tracking runs before the
        // link is handed to externalLinkHandler.
        clickLink?.let {
            trackClick?.invoke()
            externalLinkHandler.invoke(it)
        }
    }
}

/**
 * Factory that returns the private implementation typed as the VastPrivacyIcon interface.
 */
internal fun VastPrivacyIcon(
    icon: VastResource?,
    widthPx: Int?,
    heightPx: Int?,
    clickLink: String?,
    scope: CoroutineScope,
    context: Context,
    customUserEventBuilderService: CustomUserEventBuilderService,
    externalLinkHandler: ExternalLinkHandler,
    trackClick: (() -> Unit)?,
    trackDisplay: (() -> Unit)?,
): VastPrivacyIcon = VastPrivacyIconImpl(
    icon, widthPx, heightPx, clickLink, scope, context, customUserEventBuilderService,
    externalLinkHandler, trackClick, trackDisplay,
)
