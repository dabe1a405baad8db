package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Destroyable

import kotlinx.coroutines.flow.StateFlow

/**
 * Owns a prepared icon resource; callers should call destroy to release it. The resource may stay
 * null if there is no icon or preparation fails.
 */
interface VastPrivacyIcon : Destroyable {
    /**
     * Asynchronously prepares the [VastResource] for this privacy icon.
     */
    val vastPrivacyIcon: StateFlow<PreparedVastResource?>

    /**
     * Tracks the click and opens the VAST privacy icon click link.
     */
    fun onVastPrivacyIconClick()

    /**
     * Tracks privacy icon display.
     */
    fun onVastPrivacyIconDisplayed()
}
