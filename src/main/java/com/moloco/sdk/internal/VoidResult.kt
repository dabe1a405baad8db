package com.moloco.sdk.internal

/**
 * The value of a success that carries nothing.
 */
internal object VoidResult
