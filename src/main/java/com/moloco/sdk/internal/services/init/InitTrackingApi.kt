package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.VoidResult

internal interface InitTrackingApi {
    /**
     * Reports the init status; the region falls back to [defaultRegion] when none is given.
     */
    operator fun invoke(
        result: Result<VoidResult, Int>,
        region: Init.SDKInitResponse.Region = defaultRegion
    )

    companion object {
        // Used when the caller passes no region, so reports go to the US endpoint by default.
        val defaultRegion = Init.SDKInitResponse.Region.US
    }
}
