package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

/**
 * An interface for loading [DEC] objects.
 */
internal interface DECLoader {
    /**
     * Returns null when the given DEC could not be loaded.
     */
    suspend operator fun invoke(decToLoad: DEC): DEC?
}
