package com.moloco.sdk.internal.services

/**
 * Advertising data read from the device.
 */
internal sealed class AdData {

    /**
     * Ad data available on the device.
     *
     * @property id [String], the advertising identifier usable for advertising based on user
     */
    data class Available(val id: String) : AdData()

    /**
     * Ad data unavailable on the device.
     */
    object Unavailable : AdData()
}
