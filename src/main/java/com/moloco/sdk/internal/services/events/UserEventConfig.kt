package com.moloco.sdk.internal.services.events

/**
 * Whether custom user events are reported and user tracking is allowed, and where app
 * foreground and background events go.
 */
internal class UserEventConfig(
    val eventReportingEnabled: Boolean,
    val userTrackingEnabled: Boolean,
    val appForegroundUrl: String,
    val appBackgroundUrl: String,
)

/**
 * Nothing is reported until the SDK is configured.
 */
internal val defaultUserEventConfig = UserEventConfig(
    eventReportingEnabled = false,
    userTrackingEnabled = false,
    appForegroundUrl = "",
    appBackgroundUrl = "",
)
