package com.draratix.android.sdk.om

import com.draratix.android.sdk.tracking.MediaTracker

/**
 * A [MediaTracker] that sends nothing, for sessions that have no media events.
 */
internal class NoOpMediaTracker : MediaTracker {
    /**
     * Every method returns at once without suspending, so callers can run the full event sequence
     * with no measurement behind it.
     */
    override suspend fun notifyClick() {}

    override suspend fun notifyComplete() {}

    override suspend fun notifyPause() {}

    override suspend fun notifyResume() {}

    override suspend fun notifySkip() {}

    override suspend fun notifyStart() {}

    override suspend fun notifyFirstQuartile() {}

    override suspend fun notifyMidpoint() {}

    override suspend fun notifyThirdQuartile() {}
}
