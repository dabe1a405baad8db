package com.moloco.sdk.internal.adcap

public interface AdCap {
    /**
     * AdCapImpl returns null when no day or hour cap is set.
     */
    public suspend fun getRemainingAds(): Int?
    public suspend fun incrementUsedAdCount()
}
