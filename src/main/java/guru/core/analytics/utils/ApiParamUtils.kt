/*
 * Builds the upload body by string concatenation: fixed version 10, each event's stored JSON
 * joined into an array (empty list gives []), and Gson-serialized device info.
 */
package guru.core.analytics.utils

import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.DeviceInfoStore

/**
 * @suppress
 */
internal object ApiParamUtils {

    fun generateApiParam(events: List<EventEntity>): String {
        val deviceInfoJsonString = GsonUtil.gson.toJson(DeviceInfoStore.deviceInfo)
        val eventsString = events.joinToString(separator = ",") { it.json }
        return "{\"version\":10,\"events\":[$eventsString],\"deviceInfo\":$deviceInfoJsonString}"
    }
}
