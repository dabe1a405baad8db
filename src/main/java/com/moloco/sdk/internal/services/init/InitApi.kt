package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init
import com.moloco.sdk.internal.Error
import com.moloco.sdk.internal.Result

/**
 * Failures come back as an Error in the Result rather than as a thrown exception.
 */
internal interface InitApi {

    /**
     * Fetches SDK initialization data for the given app key.
     */
    suspend operator fun invoke(appKey: String): Result<Init.SDKInitResponse, Error>
}
