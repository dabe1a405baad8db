package com.moloco.sdk.internal.publisher

/**
 * Holds the burl and the price for a burl event.
 */
class BUrlData(val burl: String, val price: Float?)
