/*
 * Mutable per-ad state for a fullscreen ad, kept in one object.
 */
package com.moloco.sdk.internal.publisher

import androidx.annotation.VisibleForTesting
import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.publisher.AdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedAdShowListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AggregatedOptions
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.FullscreenAd
import kotlinx.coroutines.Job

/**
 * Every field is a var defaulting to null, so a holder can be created empty and filled in later. T
 * is the listener type, which must extend AdShowListener.
 */
@VisibleForTesting
internal class FullscreenAdDataHolder<T : AdShowListener>(
    var ad: FullscreenAd<AggregatedAdShowListener, AggregatedOptions>? = null,
    var sdkEvents: SdkEvents? = null,
    var bUrlData: BUrlData? = null,
    var adDisplayStateJob: Job? = null,
    var adShowListener: T? = null,
)
