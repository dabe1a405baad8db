/*
 * configure takes the reporting and tracking flags and the foreground and background URLs. Four
 * getters expose a flag or URL matching each of those inputs.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.core.services

/**
 * Whether custom user events are reported, and where.
 */
public interface CustomUserEventConfigService {
    public fun configure(
        eventReportingEnabled: Boolean,
        userTrackingEnabled: Boolean,
        appForegroundUrl: String,
        appBackgroundUrl: String,
    )

    public fun isCustomUserEventReportingEnabled(): Boolean

    public fun isUserTrackingEnabled(): Boolean

    public fun applicationForegroundUrl(): String

    public fun applicationBackgroundUrl(): String
}
