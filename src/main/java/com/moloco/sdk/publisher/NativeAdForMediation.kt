package com.moloco.sdk.publisher

import android.view.View

/**
 * A native ad whose view a mediation adapter builds from the assets.
 */
public interface NativeAdForMediation : AdLoad {
    /**
     * The factories build the ad with small, mediumImage or mediumVideo requirements.
     */
    public val nativeAdOrtbRequestRequirements: NativeAdOrtbRequestRequirements.Requirements
    public var interactionListener: InteractionListener?

    public val title: String?
    public val description: String?
    public val sponsorText: String?
    public val callToActionText: String?
    public val rating: Float?
    public val iconUri: String?
    public val mainImageUri: String?

    /**
     * The video player view, when the ad has a video.
     */
    public val video: View?

    public fun handleImpression()

    /**
     * A click on no particular asset. handleIconClick and handleMainImageClick are for those
     * assets.
     */
    public fun handleGeneralAdClick()

    public fun handleIconClick()

    public fun handleMainImageClick()

    public fun destroy()

    public interface InteractionListener {
        public fun onGeneralClickHandled()

        public fun onImpressionHandled()
    }
}
