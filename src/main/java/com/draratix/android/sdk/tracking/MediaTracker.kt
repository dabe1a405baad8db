package com.draratix.android.sdk.tracking

/**
 * Receives the playback events of a video ad.
 */
interface MediaTracker {
    /**
     * Every method is suspend, so callers need a coroutine; the example uses runBlocking.
     */
    suspend fun notifyClick()

    suspend fun notifyComplete()

    suspend fun notifyPause()

    suspend fun notifyResume()

    suspend fun notifySkip()

    suspend fun notifyStart()

    suspend fun notifyFirstQuartile()

    suspend fun notifyMidpoint()

    suspend fun notifyThirdQuartile()
}
