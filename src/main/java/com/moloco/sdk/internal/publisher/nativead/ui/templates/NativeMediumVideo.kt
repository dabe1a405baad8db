/*
 * Fills the medium template's slot with a VAST video player. NativeMediumVideoData extends the
 * base template data, so one object supplies both the header fields and the video. Every click
 * path on the video area goes to the video's own onClick.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.moloco.sdk.internal.publisher.nativead.ui.templates.NativeTemplateBaseData.Rating
import com.moloco.sdk.internal.publisher.nativead.ui.ComposableSingletonsNativeVideoPlaybackControlUI
import com.moloco.sdk.internal.publisher.nativead.ui.clickable
import com.moloco.sdk.internal.publisher.nativead.ui.nativeVideoMuteButton
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.OverrideVastContainerOnClick
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastRenderer

@Composable
fun NativeMediumVideo(
    modifier: Modifier = Modifier,
    data: NativeMediumVideoData,
) {
    // The VastRenderer takes the same horizontal padding as the header plus 6 dp above and below.
    // Its weight(1f) gives it the column's height left over after the header and CTA. The same
    // data.video.onClick is passed as the container's clickable and as all three click overrides,
    // so whichever click case the renderer tells apart, one handler serves it. A black progress
    // indicator, the native mute button and the play/pause control finish the player.
    NativeMedium(
        modifier = modifier,
        data = data,
        content = {
            VastRenderer(
                vastAdController = data.video.vastAdViewModel,
                containerModifier = Modifier
                    .padding(horizontal = NativeMediumContentHorizontalPadding, vertical = 6.dp)
                    .weight(1f)
                    .fillMaxWidth()
                    .clickable(data.video.onClick),
                progressIndicatorColor = Color.Black,
                overrideClicksOnVastRenderer = OverrideVastContainerOnClick(
                    data.video.onClick,
                    data.video.onClick,
                    data.video.onClick
                ),
                muteButton = nativeVideoMuteButton(),
                vastPlaybackControlUI = ComposableSingletonsNativeVideoPlaybackControlUI.PlayPauseButton,
            )
        }
    )
}

// region - Preview
@Composable
private fun NativeMediumVideoPreview() {
    MaterialTheme {
        // Uses MockVastNativeAdViewModel so the preview renders without a live ad, with a 3.5
        // rating that shows as 3 stars.
        NativeMediumVideo(
            modifier = Modifier,
            NativeMediumVideoData(
                video = NativeMediumVideoData.Video(MockVastNativeAdViewModel, onClick = null),
                title = NativeTemplateBaseData.TextField(
                    "This Can Sleep 12, Seats 8, and Has a \"Dead Rise’ Hull – Here Is The $65,500 Rodman 41",
                    null
                ),
                sponsored = NativeTemplateBaseData.TextField("Sponsored Sponsored Sponsored.", null),
                icon = NativeTemplateBaseData.Image(uri = Uri.EMPTY.toString(), onClick = null),
                rating = NativeTemplateBaseData.Rating(stars = 3.5f, outOf = Rating.defaultOutOf, null),
                cta = NativeTemplateBaseData.CTA(text = "+", onClick = {}),
                privacyOnClick = null,
                mainLinkOnClick = null
            )
        )
    }
}
// endregion - Preview
