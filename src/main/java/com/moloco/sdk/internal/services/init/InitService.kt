/*
 * Runs SDK init for an app key, giving a response or an error string, and exposes the latest
 * response, which may be null.
 */
package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init
import com.moloco.sdk.internal.Result

internal interface InitService {
    val lastInitResponse: Init.SDKInitResponse?

    suspend fun performInit(appKey: String): Result<Init.SDKInitResponse, String>
}
