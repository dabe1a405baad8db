/*
 * Sends analytics status codes to a process-wide set of listener callbacks held by the lazily
 * created INSTANCE. Callbacks are added and removed by identity in a copy-on-write set, so a
 * notify that runs while another thread adds or removes one iterates a stable snapshot. The map
 * overload turns params into JSON with Gson only when a listener exists.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.CopyOnWriteArraySet

class EventHandler private constructor() {
    private val listeners = CopyOnWriteArraySet<(code: Int, message: String) -> Unit>()

    fun addEventHandler(callback: (code: Int, message: String) -> Unit) {
        listeners.add(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun hasListener(): Boolean = listeners.isNotEmpty()

    fun notifyEventHandler(code: AnalyticsCode, message: String? = null) {
        if (listeners.isNotEmpty()) {
            listeners.forEach {
                it(code.code, message.orEmpty())
            }
        }
    }

    fun removeEventHandler(callback: (code: Int, message: String) -> Unit) {
        listeners.remove(callback)
    }

    fun notifyEventHandler(code: AnalyticsCode, params: Map<String, Any?>?) {
        if (listeners.isEmpty()) return
        // A null or empty map becomes a null message, which the string overload then passes to
        // listeners as an empty string.
        val message = if (params.isNullOrEmpty()) null else GsonUtil.gson.toJson(params)
        notifyEventHandler(code, message)
    }

    companion object {
        val INSTANCE: EventHandler by lazy {
            EventHandler()
        }
    }
}
