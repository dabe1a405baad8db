package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import kotlinx.coroutines.flow.StateFlow

/**
 * Interface for indicating the close state of a fullscreen ad.
 */
public interface FullscreenAdCloseState {
    /**
     * State flow representing whether the ad is forcibly closed.
     * Emits true if the ad is forcibly closed, false otherwise.
     */
    public fun isAdForciblyClosed(): StateFlow<Boolean>
}
