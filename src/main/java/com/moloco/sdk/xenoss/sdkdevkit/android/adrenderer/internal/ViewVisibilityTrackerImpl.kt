/*
 * Turns a view's window-attachment state into a Flow<Boolean>: a channelFlow fed by
 * collectLatestIsAttachedWindow, then passed through conflateDistinctMain before collectors see
 * it.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Implementation of [ViewVisibilityTracker].
 */
internal class ViewVisibilityTrackerImpl : ViewVisibilityTracker {
    override fun isVisibleFlow(view: View): Flow<Boolean> {
        return channelFlow {
            collectLatestIsAttachedWindow(this, view)
        }.conflateDistinctMain()
    }
}
