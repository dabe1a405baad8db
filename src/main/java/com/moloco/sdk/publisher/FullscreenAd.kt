/*
 * Publisher API for fullscreen ads; the type parameter fixes which listener type show takes for
 * each kind of ad.
 */
package com.moloco.sdk.publisher

/**
 * An ad shown over the app.
 */
public interface FullscreenAd<L : AdShowListener> : AdLoad {
    public fun show(listener: L?)

    public fun destroy()
}

public interface InterstitialAd : FullscreenAd<InterstitialAdShowListener>

public interface RewardedInterstitialAd : FullscreenAd<RewardedInterstitialAdShowListener>
