package com.moloco.sdk.publisher

/**
 * An ad that loads from a bid response.
 */
public interface AdLoad {
    public val isLoaded: Boolean

    /**
     * Unlike the renderer's AdLoad, this has no timeout, and isLoaded is a plain Boolean.
     */
    public fun load(bidResponseJson: String, adLoadListener: Listener?)

    public interface Listener {
        public fun onAdLoadSuccess(molocoAd: MolocoAd)

        public fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}
