/*
 * Wraps a LinearController, CompanionController or DECController in one sealed type, so code can
 * hold any of them as one item and branch on the subclass with an exhaustive when.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec.DECController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearController

internal sealed class PlaylistItem {
    class Linear(val linear: LinearController) : PlaylistItem()
    class Companion(val companion: CompanionController) : PlaylistItem()
    class DEC(val dec: DECController) : PlaylistItem()
}
