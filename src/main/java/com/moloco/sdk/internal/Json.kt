package com.moloco.sdk.internal

import kotlinx.serialization.json.Json

/**
 * Shared, lazily created Json instance.
 */
private val Instance: Json by lazy {
    Json {
        // Unknown keys are ignored, so fields added to a response don't fail decoding.
        isLenient = true
        ignoreUnknownKeys = true
    }
}
/**
 * Every call returns the same shared instance, built on first use.
 */
internal fun Json(): Json = Instance
