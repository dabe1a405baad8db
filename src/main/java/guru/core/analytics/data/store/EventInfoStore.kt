/*
 * Holds per-process analytics state in BehaviorSubjects: a session id, user properties, an
 * identifier map and supplementary params. deriveEvent merges an event's fields with the
 * supplementary params, wraps them with the current ids and properties, serializes the result with
 * Gson and returns an EventEntity for storage. The id and screen setters replace their map with a
 * copy plus one entry. The property setters change the shared ConcurrentHashMap in place, so later
 * events pick up the change.
 */
package guru.core.analytics.data.store

import guru.core.analytics.Constants
import guru.core.analytics.data.db.model.Event
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.ParamValue
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object EventInfoStore {

    /**
     * Created lazily on first access and then reused, so every event from this process carries the
     * same session value.
     */
    @JvmStatic
    val SESSION: String by lazy { UUID.randomUUID().toString() }

    /**
     * Starts with guru_anm set to "default"; setUserProperty and removeUserProperties change this
     * map in place.
     */
    private val propertiesSubject = BehaviorSubject.createDefault(ConcurrentHashMap<String, String>().apply {
        put("guru_anm", "default")
    })

    private val supplementEventParamsSubject = BehaviorSubject.createDefault<Map<String, Any>>(
        mapOf("screen_name" to "main")
    )

    private val idsSubject = BehaviorSubject.createDefault<Map<String, String>>(hashMapOf())

    /**
     * Int is widened to Long and Float to Double; any other type, including Boolean, is stored as
     * text, e.g. 3 becomes i=3L and true becomes s="true".
     */
    private fun createParamValue(value: Any): ParamValue {
        return when (value) {
            is Int -> ParamValue(i = value.toLong())
            is Long -> ParamValue(i = value)
            is Double -> ParamValue(d = value)
            is Float -> ParamValue(d = value.toDouble())
            else -> ParamValue(s = value.toString())
        }
    }

    /**
     * Later writes win on duplicate keys: item fields, then value, then event.params, then the
     * supplementary params. An event param screen_name="shop" is therefore replaced by the current
     * screen.
     */
    fun deriveEvent(
        event: EventItem,
        devPriority: Int = 10,
        isUploading: Boolean = false,
        ahead: Long = 0
    ): EventEntity {
        val params = mutableMapOf<String, ParamValue>()
        event.itemCategory?.let {
            if (it.isNotBlank()) {
                params["item_category"] = ParamValue(s = it)
            }
        }
        event.itemName?.let {
            if (it.isNotBlank()) {
                params["item_name"] = ParamValue(s = it)
            }
        }
        event.value?.let {
            params["value"] = createParamValue(it)
        }
        event.params?.forEach { entry ->
            params[entry.key] = createParamValue(entry.value)
        }

        supplementEventParams.forEach { entry ->
            params[entry.key] = createParamValue(entry.value)
        }

        val eventId = UUID.randomUUID().toString()
        // ahead moves the event back in time: eventAt 1000 with ahead 200 gives 800 for both
        // timestamp and at.
        val nowTs = DateTimeUtils.eventAt() - ahead
        val successEvent = Event(
            timestamp = nowTs, event = event.eventName,
            info = ids, param = params, properties = properties, eventId = eventId
        )

        // Serializing here fixes the ids and properties as they are now; later changes to the
        // shared properties map do not alter this payload.
        val succEventSerialization = GsonUtil.gson.toJson(successEvent)

        // status is 1 when isUploading is true, otherwise 0.
        return EventEntity(
            eventId, SESSION, succEventSerialization, "",
            event = event.eventName, priority = devPriority,
            status = if (isUploading) 1 else 0, at = nowTs, version = Constants.VERSION
        )
    }

    private var ids: Map<String, String>
        get() {
            return idsSubject.value ?: HashMap()
        }
        private set(value) {
            idsSubject.onNext(value)
        }

    private var supplementEventParams: Map<String, Any>
        get() = supplementEventParamsSubject.value ?: mapOf("screen_name" to "main")
        private set(value) {
            supplementEventParamsSubject.onNext(value)
        }

    val properties: ConcurrentHashMap<String, String>
        get() {
            return propertiesSubject.value ?: ConcurrentHashMap()
        }

    fun setProperties(properties: ConcurrentHashMap<String, String>) {
        this.propertiesSubject.onNext(properties)
    }

    fun removeUserProperties(keys: Set<String>) {
        if (keys.isEmpty()) return
        keys.forEach {
            properties.remove(it)
        }
    }

    fun setUserProperty(name: String, value: String?) {
        // A null value is stored as an empty string, so the key stays present.
        properties[name] = value ?: ""
    }

    fun setUid(uid: String) {
        ids = ids + Pair("uid", uid)
    }

    fun setAdId(adId: String) {
        ids = ids + Pair("adId", adId)
    }

    fun setFirebaseId(firebaseId: String) {
        ids = ids + Pair("firebaseId", firebaseId)
    }

    fun setDeviceId(deviceId: String) {
        ids = ids + Pair("deviceId", deviceId)
    }

    fun setAdjustId(adjustId: String) {
        ids = ids + Pair("adjustId", adjustId)
    }

    fun setScreen(screen: String) {
        // Only screen_name is replaced; other supplementary entries are kept.
        supplementEventParams = supplementEventParams + ("screen_name" to screen)
    }
}
