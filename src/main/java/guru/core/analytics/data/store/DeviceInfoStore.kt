/*
 * Keeps one snapshot map of app and device attributes in a BehaviorSubject, so readers of
 * deviceInfo always get the latest map. setDeviceInfo(ctx) builds that map from the Context,
 * default Locale and Build fields, publishes it, then reports it to EventHandler; the map overload
 * publishes a caller-built map with no notification.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.os.Build
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import io.reactivex.subjects.BehaviorSubject
import java.util.HashMap
import java.util.Locale

internal object DeviceInfoStore {

    /**
     * Seeded with an empty map, so deviceInfo returns an empty map rather than null before any
     * setter runs.
     */
    private val deviceInfoSubject = BehaviorSubject.createDefault<Map<String, Any>>(hashMapOf())

    val deviceInfo: Map<String, Any>
        get() = deviceInfoSubject.value ?: HashMap()

    fun setDeviceInfo(deviceInfo: Map<String, Any>) {
        deviceInfoSubject.onNext(deviceInfo)
    }

    /**
     * Builds a new map each call and replaces the whole snapshot rather than merging into the old
     * one.
     */
    fun setDeviceInfo(ctx: Context) {
        val deviceInfo = hashMapOf<String, Any>()
        deviceInfo["appId"] = ctx.packageName
        deviceInfo["platform"] = "ANDROID"
        deviceInfo["country"] = Locale.getDefault().country.uppercase()
        deviceInfo["version"] = AndroidUtils.getAppVersion(ctx)
        deviceInfo["tzOffset"] = AndroidUtils.getZoneOffset()
        deviceInfo["deviceType"] = AndroidUtils.getDeviceType(ctx)
        deviceInfo["brand"] = Build.BRAND
        deviceInfo["model"] = Build.MODEL
        // A null window size is recorded as 0, so both screen keys are always present.
        deviceInfo["screenH"] = AndroidUtils.getWindowHeight(ctx) ?: 0
        deviceInfo["screenW"] = AndroidUtils.getWindowWidth(ctx) ?: 0
        deviceInfo["osVersion"] = Build.VERSION.RELEASE
        deviceInfo["language"] = Locale.getDefault().language
        deviceInfoSubject.onNext(deviceInfo)

        // Called after onNext, so deviceInfo already returns this map when the handler is
        // notified.
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_DEVICE_INFO, deviceInfo)
    }
}
