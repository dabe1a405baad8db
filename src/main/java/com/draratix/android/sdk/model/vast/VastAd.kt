package com.draratix.android.sdk.model.vast

/**
 * A VAST ad: its verifications and its timing, in milliseconds.
 */
class VastAd(
    private val verifications: ArrayList<VastVerification>,
    val timing: Timing
) {
    /**
     * Returns the list itself, not a copy, so a caller's changes show in the ad.
     */
    fun getVerifications(): ArrayList<VastVerification> = verifications

    /**
     * Both in milliseconds: 5000 and 30000 make an ad skippable after 5 s of its 30 s.
     */
    class Timing(val skipOffset: Long, val duration: Long)
}
