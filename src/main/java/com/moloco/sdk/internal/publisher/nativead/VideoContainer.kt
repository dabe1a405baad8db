/*
 * Shows a VAST video ad inside a plain Android view. The FrameLayout builds a ComposeView that
 * runs VastRenderer for the given AdController, and the view fills the container. Clicks on the
 * linear video, the companion and the DEC content all go to the single onClick callback. The
 * ComposeView is kept in a field so destroyUnderlyingVideoComposeView can detach it and dispose
 * its composition. A second destroy call only clears an already empty container.
 */
package com.moloco.sdk.internal.publisher.nativead

import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider.NativeAdComposeViewWrapper
import com.moloco.sdk.internal.publisher.nativead.ui.NativeVideoPlaybackControlUI
import com.moloco.sdk.internal.publisher.nativead.ui.nativeVideoMuteButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.applyVanillaActivityAndJetpackComposeCompatibility
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.OverrideVastContainerOnClick
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastRenderer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultPlaybackControl
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

internal class VideoContainer(
    activity: Activity,
    vastAdController: AdController,
    onClick: () -> Unit
) : FrameLayout(activity) {
    /**
     * This is null after destroy, so a repeated destroy call skips disposal.
     */
    private var videoView: ComposeView? = null

    init {
        // This runs first, before any Compose content is created or attached to this container.
        applyVanillaActivityAndJetpackComposeCompatibility()

        // The local name shadows the field, and .also stores the new view in the field so
        // destroyUnderlyingVideoComposeView can reach it later.
        val videoView = NativeAdComposeViewWrapper(activity) { modifier ->
            val overrideClicksOnVastRenderer = OverrideVastContainerOnClick(
                overrideLinearOnClick = onClick,
                overrideCompanionOnClick = onClick,
                overrideDECOnClick = onClick
            )

            // Video, companion and DEC clicks all forward to onClick instead of the renderer's own
            // handling.
            VastRenderer(
                vastAdController = vastAdController, containerModifier = modifier,
                containerBackgroundColor = Color.Black,
                null,
                muteButton = nativeVideoMuteButton(),
                null,
                null,
                null,
                overrideClicksOnVastRenderer = overrideClicksOnVastRenderer,
                null,
                vastPlaybackControlUI = NativeVideoPlaybackControlUI.defaultPlaybackControl()
            )
        }.also { this@VideoContainer.videoView = it }

        // MATCH_PARENT on both axes makes the video take the full size the container is given.
        addView(videoView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun destroyUnderlyingVideoComposeView() {
        // Views are detached first, then the composition is disposed and the reference dropped, so
        // no stale ComposeView remains in the container.
        removeAllViews()
        videoView?.disposeComposition()
        videoView = null
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Each touch is reported to the touch-detection utility with this view and the event
        // before normal dispatch. The result comes only from the superclass.
        DetectTouchUtils.viewOnTouch("com.moloco", this, ev)
        return super.dispatchTouchEvent(ev)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
