package com.moloco.sdk.publisher

/**
 * What happens to an ad once it is asked to show.
 */
public interface AdShowListener {
    public fun onAdShowSuccess(adInfo: MolocoAd)

    public fun onAdShowFailed(molocoAdError: MolocoAdError)

    public fun onAdHidden(adInfo: MolocoAd)

    public fun onAdClicked(adInfo: MolocoAd)
}

/**
 * Marker interfaces. They let each ad kind fix its listener type, as FullscreenAd's L does.
 */
public interface BannerAdShowListener : AdShowListener

public interface InterstitialAdShowListener : AdShowListener

public interface RewardedInterstitialAdShowListener : AdShowListener {
    public fun onRewardedVideoStarted(adInfo: MolocoAd)

    /**
     * The video was watched to its end.
     */
    public fun onRewardedVideoCompleted(adInfo: MolocoAd)

    /**
     * A separate callback from onRewardedVideoCompleted.
     */
    public fun onUserRewarded(adInfo: MolocoAd)
}
