package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.VoidResult

/**
 * Inits the SDK through [initApi], keeps the response and reports the outcome to init tracking
 * (a success to the response's region).
 */
internal class InitServiceImpl(
    private val initApi: InitApi,
    private val initTrackingApi: InitTrackingApi,
) : InitService {
    /**
     * Null until the first success. A failed init leaves the previous response in place.
     */
    override var lastInitResponse: Init.SDKInitResponse? = null
        private set

    override suspend fun performInit(appKey: String): Result<Init.SDKInitResponse, String> =
        when (val result = initApi(appKey)) {
            is Result.Success -> {
                // Stored before tracking, so it is set whatever the tracking call does.
                lastInitResponse = result.value
                initTrackingApi(Result.Success(VoidResult), result.value.region)
                Result.Success(result.value)
            }
            is Result.Failure -> {
                // No region is known on failure. The code is an HTTP status or one of
                // InitApiImpl's TIMEOUT, NETWORK_ERROR, BAD_RESPONSE.
                initTrackingApi(Result.Failure(result.value.failureCode))
                // Callers get only the description text.
                Result.Failure(result.value.description)
            }
        }
}
