package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View
import kotlinx.coroutines.flow.Flow

/**
 * Tracks visibility of [View].
 */
public interface ViewVisibilityTracker {
    /**
     * Returns whether the View is visible.
     *
     * Observes `View.onAttachStateChanged` and emits `true` if the view is attached to the WindowManager.
     * Note that we do not return false when the View is hidden underneath other views.
     */
    public fun isVisibleFlow(view: View): Flow<Boolean>
}
