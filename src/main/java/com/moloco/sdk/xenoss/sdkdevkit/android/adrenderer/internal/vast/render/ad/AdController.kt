package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable
import kotlinx.coroutines.flow.Flow

/**
 * A VAST ad being played: its view model, the events it reports, and [show] to start it.
 */
interface AdController : AdViewModel, Destroyable {
    val event: Flow<AdControllerEvent>
    /**
     * Starts the ad; what follows is reported through event.
     */
    fun show()
}

enum class AdControllerEvent { DisplayStarted, ClickThrough, Skip, Complete, Dismiss, Error }
