package com.moloco.sdk.publisher

import android.content.Context
import android.widget.FrameLayout
import kotlinx.coroutines.flow.StateFlow

/**
 * A banner view: the loaded ad shows while the view is on screen.
 */
public abstract class Banner(context: Context) : FrameLayout(context), AdLoad {
    public abstract var adShowListener: BannerAdShowListener?

    /**
     * True while the ad is shown.
     */
    public abstract val isViewShown: StateFlow<Boolean>

    public abstract fun destroy()
}

/**
 * A banner drawn by the SDK from a native ad, in one of its templates.
 */
public abstract class NativeBanner(context: Context) : Banner(context) {
    /**
     * The template's asset list for a bid request. The internal factories build banners with
     * small, mediumImage or mediumVideo.
     */
    public abstract val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
}
