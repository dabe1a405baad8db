package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.nativead.PreparedNativeAssets
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration

/**
 * Something that holds resources until [destroy] is called.
 */
public interface Destroyable {
    public fun destroy()
}

/**
 * A renderer ad that loads its markup once, within a timeout.
 */
public interface AdLoad {
    /**
     * A StateFlow, so observers can wait for true. The native banner sets it only once its view is
     * built.
     */
    public val isLoaded: StateFlow<Boolean>

    public fun load(timeout: Duration, listener: Listener?)

    public interface Listener {
        public fun onLoad()

        public fun onLoadTimeout()

        public fun onLoadError()
    }
}

/**
 * What a renderer reports while an ad shows. Showing and closing are seen through the ad's
 * `isAdDisplaying` state.
 */
public interface VastAdShowListener {
    public fun onShowError()

    public fun onClick()

    /**
     * [isSuccess] is true when the VAST video played to its end, false when it was skipped.
     */
    public fun onVastCompletionStatus(isSuccess: Boolean)
}

public interface AggregatedAdShowListener : VastAdShowListener

public interface NativeAdShowListener : VastAdShowListener

public enum class CreativeType { VAST, HTML }

/**
 * A banner renderer: a view that shows the loaded ad while it is attached.
 */
public abstract class Banner<L : VastAdShowListener>(context: Context) : FrameLayout(context), AdLoad, Destroyable {
    public abstract var adShowListener: L?

    /**
     * True while the ad is on screen.
     */
    public abstract val isAdDisplaying: StateFlow<Boolean>
}

/**
 * A fullscreen renderer, shown with the options [O] it is given at show time.
 */
public interface FullscreenAd<L : VastAdShowListener, O> : AdLoad, Destroyable {
    /**
     * Known once loaded.
     */
    public val creativeType: CreativeType?

    /**
     * True while the ad is on screen; it turns false when the ad is closed.
     */
    public val isAdDisplaying: StateFlow<Boolean>

    public fun show(options: O, listener: L?)
}

/**
 * A loaded native ad: its prepared assets, clicks by asset id and impression tracking.
 */
public interface NativeAd : AdLoad {
    /**
     * Can still be null after onLoad; the native banner then fails the load.
     */
    public val preparedAssets: PreparedNativeAssets?

    public val privacyButtonRequired: Boolean

    /**
     * Opens the asset's link, or the ad's when the asset has none; false when there is no link.
     */
    public fun handleAssetClick(assetId: Int?): Boolean

    public fun handlePrivacyClick()

    /**
     * The native banner calls this at most once in its life.
     */
    public fun trackImpression()
}

/**
 * Builds the view of a native ad from its prepared assets; null when a required asset is missing.
 */
public interface NativeAdViewProvider : Destroyable {
    /**
     * onAssetClick gets null for a click on no particular asset. onError gets the failing asset's
     * id; the native banner ignores the id and reports onShowError.
     */
    public fun createNativeAdView(
        activity: Activity,
        customUserEventBuilderService: CustomUserEventBuilderService,
        assets: PreparedNativeAssets,
        onAssetClick: (assetId: Int?) -> Unit,
        onVastCompletionStatus: (Boolean) -> Unit,
        privacyButtonRequired: Boolean,
        onPrivacyClick: () -> Unit,
        onError: (assetId: Int) -> Unit,
    ): View?
}

/**
 * Leaves impression URLs unchanged; the default for NativeBanner.
 */
public val doNotTransformUrl: (url: String) -> String = { it }
