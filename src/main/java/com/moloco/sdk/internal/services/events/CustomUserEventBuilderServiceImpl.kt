/*
 * Builds the ext JSON string that analytics requests carry. Each call reads the app info once and
 * writes the timestamp, an event name chosen from the interaction, and the app bundle and version.
 * It adds the user id only when the config allows tracking, and that call may create and store an
 * id the first time it runs.
 */
package com.moloco.sdk.internal.services.events

import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService.UserInteraction
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The event's data as JSON: the event and its time, the app, and the user id when user tracking
 * is enabled.
 */
internal class CustomUserEventBuilderServiceImpl(
    private val appInfoService: AppInfoService,
    private val userTrackerService: UserTrackerService,
    private val customUserEventConfigService: CustomUserEventConfigService,
) : CustomUserEventBuilderService {
    /**
     * A foreground at 2000 after a background at 1000 gives
     * {"ts":2000,"event":"app_foreground","last_bg_ts":1000, followed by the app fields and
     * possibly user_id.
     */
    override suspend fun userAdInteractionExtDataString(timestamp: Long, interaction: UserInteraction): String {
        val appInfo = appInfoService()
        return buildJsonObject {
            put("ts", timestamp)
            when (interaction) {
                UserInteraction.AppBackground -> put("event", "app_background")
                is UserInteraction.AppForeground -> {
                    put("event", "app_foreground")
                    // A null lastBackgroundTimestamp is written as a JSON null, not left out.
                    put("last_bg_ts", interaction.lastBackgroundTimestamp)
                }
            }
            put("app_bundle", appInfo.packageName)
            put("app_version", appInfo.version)
            if (customUserEventConfigService.isUserTrackingEnabled()) {
                put("user_id", userTrackerService.userIdentifier())
            }
        }.toString()
    }
}
