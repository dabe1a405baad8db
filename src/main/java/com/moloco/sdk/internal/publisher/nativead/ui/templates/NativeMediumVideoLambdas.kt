/*
 * Defines an AdViewModel object with constant state and a composable that hands it to
 * NativeMediumVideo, together with fixed icon, title, sponsored, rating and CTA fields at 300 by
 * 250 dp. The object's current ad part is one linear video that starts at zero, muted, with no
 * skip delay or privacy icon. Every event method has an empty body, so no flow value changes after
 * creation.
 */
package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PlaybackProgress
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.PreparedVastResource
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ValueWrapper
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.AdViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Preview view model: fixed state, every event ignored.
 */
internal val MockVastNativeAdViewModel: AdViewModel = object : AdViewModel {
    // Constant false: replay stays unavailable, since no method here writes to this flow.
    override val canReplay: StateFlow<Boolean> =
        MutableStateFlow(false)

    // Constant true, so the call-to-action counts as available from the first read, while onCTA
    // below does nothing when invoked.
    override val ctaAvailable: StateFlow<Boolean> =
        MutableStateFlow(true)

    override fun onReplay() {}

    override fun onCTA() {}

    // Holds a single Linear part for the object's lifetime, built with isLoading false; no method
    // here replaces it.
    override val currentAdPart: StateFlow<AdViewModel.AdPart?> =
        MutableStateFlow(
            AdViewModel.AdPart.Linear(
                object : LinearViewModel {
                    override val videoUri: String =
                        "https://file-examples.com/storage/fee472ce6e64b122ba0c8b3/2017/04/file_example_MP4_640_3MG.mp4"

                    // The start position is 0 milliseconds, wrapped in ValueWrapper; the flow is
                    // mutable per the interface type, but nothing here writes to it.
                    override val startFromMillis: MutableStateFlow<ValueWrapper<Long>?> =
                        MutableStateFlow(ValueWrapper(0L))

                    // Starts muted, and onMuteChange below ignores its argument, so this stays
                    // true unless a caller writes the flow directly.
                    override val mute: MutableStateFlow<Boolean> =
                        MutableStateFlow(true)

                    // Null here means no skip delay value is set; vastPrivacyIcon below is
                    // likewise null.
                    override val canSkipAfterSeconds: MutableStateFlow<Int?> =
                        MutableStateFlow(null)

                    override val hasClickThrough: Boolean = true

                    override val vastPrivacyIcon: MutableStateFlow<PreparedVastResource?> =
                        MutableStateFlow(null)

                    override fun destroy() {}

                    override fun onClickThrough(position: CustomUserEventBuilderService.UserInteraction.Position) {}

                    override fun onSkip() {}

                    override fun onButtonRendered(button: CustomUserEventBuilderService.UserInteraction.Button) {}

                    override fun onButtonUnRendered(buttonType: CustomUserEventBuilderService.UserInteraction.Button.ButtonType) {}

                    override fun onMuteChange(muted: Boolean) {}

                    override fun onProgress(progress: PlaybackProgress) {}

                    override fun onVastPrivacyIconClick() {}

                    override fun onVastPrivacyIconDisplayed() {}

                    override fun onError(message: String?) {}

                    override fun onDisplayStarted() {}

                    override fun onIsPlaying(isPlaying: Boolean) {}
                },
                isLoading = false
            )
        )

    // This is a getter, not a stored value: each read builds a new MutableStateFlow holding
    // NotAvailable, so two reads return different flow instances with the same value.
    override val goNextAction: StateFlow<AdViewModel.GoNextAction?>
        get() = MutableStateFlow(AdViewModel.GoNextAction.NotAvailable)

    override fun onButtonRendered(button: CustomUserEventBuilderService.UserInteraction.Button) {}

    override fun onButtonUnRendered(buttonType: CustomUserEventBuilderService.UserInteraction.Button.ButtonType) {}

    override fun onGoNextAction() {}

    override fun onGoNextActionDelayPassed() {}
}

/**
 * Passes the object above as the video view model, with a fixed icon, text, a 4 of 5 rating and a
 * CTA; each onClick is empty.
 */
private val lambda1: @Composable () -> Unit = {
    NativeMediumVideo(
        modifier = Modifier.size(300.dp, 250.dp),
        data = NativeMediumVideoData(
            video = NativeMediumVideoData.Video(
                vastAdViewModel = MockVastNativeAdViewModel,
                onClick = {},
            ),
            icon = NativeTemplateBaseData.Image(
                uri = "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcTJGMIttEjf8B1rP9xaWUviUNJBuGjpTCc-7GpRW5Ue&s",
                onClick = {}
            ),
            title = NativeTemplateBaseData.TextField("Bubble Pop! Puzzle Game Legend", onClick = {}),
            sponsored = NativeTemplateBaseData.TextField("Example Studio", onClick = {}),
            rating = NativeTemplateBaseData.Rating(4f, 5, onClick = {}),
            cta = NativeTemplateBaseData.CTA("Download Now", onClick = {}),
            privacyOnClick = {},
            mainLinkOnClick = {}
        )
    )
}
