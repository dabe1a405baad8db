/*
 * Mutable holder for a banner's renderer, its SDK events, burl data and display-state job; each
 * field defaults to null and can be set later.
 */
package com.moloco.sdk.internal.publisher

import com.moloco.sdk.internal.ortb.model.SdkEvents
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Banner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.VastAdShowListener
import kotlinx.coroutines.Job

internal class BannerAdDataHolder<L : VastAdShowListener>(
    var xenossBanner: Banner<L>? = null,
    var sdkEvents: SdkEvents? = null,
    var bUrlData: BUrlData? = null,
    var adDisplayStateJob: Job? = null,
)
