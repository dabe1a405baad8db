/*
 * Stores custom user event settings. configure swaps in a new UserEventConfig, and the four
 * getters read its fields, so they report the latest configured values.
 */
package com.moloco.sdk.internal.services.events

import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService

internal class CustomUserEventConfigServiceImpl(
) : CustomUserEventConfigService {
    /**
     * Starts as defaultUserEventConfig, so getters called before configure return its values.
     */
    private var config: UserEventConfig = defaultUserEventConfig

    override fun configure(
        eventReportingEnabled: Boolean,
        userTrackingEnabled: Boolean,
        appForegroundUrl: String,
        appBackgroundUrl: String,
    ) {
        // Builds a whole new object instead of editing fields, so each call fully replaces the
        // earlier settings.
        config = UserEventConfig(
            eventReportingEnabled = eventReportingEnabled,
            userTrackingEnabled = userTrackingEnabled,
            appForegroundUrl = appForegroundUrl,
            appBackgroundUrl = appBackgroundUrl
        )
    }

    override fun isCustomUserEventReportingEnabled(): Boolean = config.eventReportingEnabled

    override fun isUserTrackingEnabled(): Boolean = config.userTrackingEnabled

    override fun applicationForegroundUrl(): String = config.appForegroundUrl

    override fun applicationBackgroundUrl(): String = config.appBackgroundUrl
}
