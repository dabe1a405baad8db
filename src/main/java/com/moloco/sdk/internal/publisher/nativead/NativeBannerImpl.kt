/*
 * Makes a native-ad banner view by wrapping a generic BannerImpl typed for NativeAdShowListener,
 * and passes load, destroy, listener and state queries to it. The wrapped banner gets two
 * factories. One builds a native renderer from each bid's markup, with the bid's auction price put
 * into that markup. The other turns the VAST show listener into a native one. The inner banner is
 * a full-size child view, so destroy must shut it down before detaching it.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.view.MotionEvent
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.publisher.BannerImpl
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.substituteMacroses
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.NativeAdOrtbRequestRequirements
import com.moloco.sdk.publisher.NativeBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeAdViewProvider
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.NativeBanner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import kotlinx.coroutines.flow.StateFlow

internal class NativeBannerImpl(
    activity: Activity,
    appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker,
    customUserEventBuilderService: CustomUserEventBuilderService,
    adUnitId: String,
    verifyBannerVisible: Boolean,
    nativeParams: NativeParams,
) : NativeBanner(activity) {
    /**
     * Declared before the init block, so property initialization order ensures it exists when init
     * adds it as a child.
     */
    private val bannerImpl: BannerImpl<NativeAdShowListener> = BannerImpl(
        activity = activity,
        appLifecycleTrackerService = appLifecycleTrackerService,
        customUserEventBuilderService = customUserEventBuilderService,
        adUnitId = adUnitId,
        verifyBannerVisible = verifyBannerVisible,
        createOpenmeasurementAdRenderer = { activity, customUsrEvtSrv, bid ->
            val price = bid.price
            NativeBanner(
                activity = activity,
                customUserEventBuilderService = customUsrEvtSrv,
                markup = bid.adm,
                nativeAdViewProvider = nativeParams.nativeAdViewProvider,
                externalLinkHandler = nativeParams.externalLinkHandler
            ) {
                // The price is read from the bid once per renderer. Each string the renderer
                // passes to this lambda gets that price substituted.
                it.substituteAuctionPrice(price)
            }
        },
        createAdShowListener = ::createNativeBannerAdShowListener
    )

    /**
     * The listener lives only in bannerImpl; this view keeps no copy of its own.
     */
    override var adShowListener: BannerAdShowListener?
        get() = bannerImpl.adShowListener
        set(value) { bannerImpl.adShowListener = value }
    override val isLoaded: Boolean
        get() = bannerImpl.isLoaded
    override val isViewShown: StateFlow<Boolean>
        get() = bannerImpl.isViewShown
    override val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements =
        nativeParams.nativeAdOrtbRequestRequirements

    init {
        // MATCH_PARENT on both axes makes the inner banner fill this view.
        addView(bannerImpl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun load(bidResponseJson: String, adLoadListener: AdLoad.Listener?) {
        bannerImpl.load(
            bidResponseJson = bidResponseJson,
            adLoadListener = adLoadListener
        )
    }

    override fun destroy() {
        // The inner banner is destroyed while still attached; only then is it removed from the
        // hierarchy.
        bannerImpl.destroy()
        removeView(bannerImpl)
    }

    override fun dispatchTouchEvent(me: MotionEvent?): Boolean {
        // The touch is reported to DetectTouchUtils first, then dispatched as usual, so the return
        // value is unchanged.
        DetectTouchUtils.viewOnTouch("com.moloco", this, me)
        return super.dispatchTouchEvent(me)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Holds the native-specific dependencies for both the renderer factory and the request
     * requirements.
     */
    class NativeParams(
        val nativeAdViewProvider: NativeAdViewProvider,
        val externalLinkHandler: ExternalLinkHandler,
        val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
    )
}

/**
 * Responsible for creating NativeAdShowListener based on VastAdShowListener
 */
internal fun createNativeBannerAdShowListener(basedOnThisVastAdShowListener: VastAdShowListener): NativeAdShowListener {
    // Kotlin interface delegation sends every VastAdShowListener call to the given listener. The
    // object adds no members of its own.
    return object : NativeAdShowListener, VastAdShowListener by basedOnThisVastAdShowListener {}
}

/**
 * Responsible for substituting the auction price into the string's macroses
 */
fun String.substituteAuctionPrice(price: Float?): String {
    // Any Exception is logged and the original string is returned unchanged. A null price is
    // passed straight on to substituteMacroses.
    return try {
        this.substituteMacroses(price)
    } catch (e: Exception) {
        MolocoLogger.error(message = "String.substituteAuctionPrice() error", exception = e)
        this
    }
}
