/*
 * Turns app background and foreground timestamps into fire-and-forget HTTP requests. Each record
 * call checks the reporting switch and the URL on the calling thread. It then asks the event
 * builder for the JSON ext string on an IO coroutine and sends the URL, with ext appended, through
 * PersistentHttpRequest. Nothing is awaited, so callers such as the lifecycle observer return at
 * once.
 */
package com.moloco.sdk.internal.services.analytics

import android.net.Uri
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal interface AnalyticsService {
    fun recordApplicationBackground(timestamp: Long)

    fun recordApplicationForeground(timestamp: Long, lastBackgroundTimestamp: Long?)
}

/**
 * Sends app background and foreground events to the configured URLs, with the event's data in
 * the `ext` parameter, when custom user event reporting is enabled.
 */
internal class AnalyticsServiceImpl(
    private val persistentHttpRequest: PersistentHttpRequest,
    private val customUserEventBuilderService: CustomUserEventBuilderService,
    private val customUserEventConfigService: CustomUserEventConfigService,
) : AnalyticsService {
    /**
     * One scope lasts for the whole service; nothing in this class cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun recordApplicationBackground(timestamp: Long) {
        record(customUserEventConfigService.applicationBackgroundUrl(), timestamp, UserInteraction.AppBackground)
    }

    override fun recordApplicationForeground(timestamp: Long, lastBackgroundTimestamp: Long?) {
        record(customUserEventConfigService.applicationForegroundUrl(), timestamp, UserInteraction.AppForeground(lastBackgroundTimestamp))
    }

    private fun record(url: String, timestamp: Long, interaction: UserInteraction) {
        // An empty URL, as in the default config, means there is no destination, so nothing is
        // built or sent.
        if (!customUserEventConfigService.isCustomUserEventReportingEnabled() || url.isEmpty()) return
        scope.launch {
            val ext = customUserEventBuilderService.userAdInteractionExtDataString(timestamp, interaction)
            // Uri.Builder percent-encodes the JSON and keeps any query the configured URL already
            // has, adding ext as one more parameter.
            persistentHttpRequest.send(Uri.parse(url).buildUpon().appendQueryParameter("ext", ext).build().toString())
        }
    }
}
