/*
 * Implements the analytics facade. A one-time initialize sets up logging, the database, device
 * info, HTTP headers, Cronet and the upload base URL, then builds and starts an EventEngine and
 * may schedule periodic upload work, reporting each stage through EventHandler codes. Events and
 * user properties are checked on the caller's thread, then handed on a single-thread executor to
 * every EventDeliver in delivers, EventDispatcher first and then the engine. Identity setters
 * write straight into EventInfoStore. Until initialize has run, delivers is empty, so queued
 * events and properties reach no receiver.
 */
package guru.core.analytics.impl

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.annotation.RequiresPermission
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.cronet.CronetHelper
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.EventChecker
import guru.core.analytics.utils.GsonUtil
import guru.core.analytics.utils.SystemProperties
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class GuruAnalyticsImpl : GuruAnalytics() {
    companion object {
        /**
         * logEvent rejects these names outright, even though they pass the format check.
         */
        private val reservedEventNames = setOf("test")
        /**
         * Written to the init log line and sent as version_code in the STATE_INITIALIZED payload.
         */
        private val internalVersion: String = "0.2.1.0"
    }

    private var lifecycleMonitor: AppLifecycleMonitor? = null
    /**
     * Stays null until initialize has started the engine, so getEventsStatics returns an empty
     * EventStatistic and setEnableUpload does nothing before then.
     */
    private var engine: EventEngine? = null
    private var debugMode: Boolean = false
    /**
     * Makes initialize run its body once; compareAndSet lets only the first caller through, even
     * when calls race.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(false)
    /**
     * One worker thread runs delivery, removal and property-read tasks strictly in the order they
     * are submitted.
     */
    private val deliverExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Copy-on-write lets initialize add receivers from the caller's thread while the executor
     * iterates, and each loop works on a snapshot of the list.
     */
    private val delivers = CopyOnWriteArrayList<EventDeliver>()
    override fun addEventHandler(listener: (Int, String) -> Unit) {
        EventHandler.INSTANCE.addEventHandler(listener)
    }

    override fun getEventsStatics(): EventStatistic {
        return engine?.eventsStatics ?: EventStatistic()
    }

    /**
     * The callback runs on the executor thread after every task queued before it, not on the
     * caller's thread.
     */
    override fun getUserProperties(callback: (Map<String, String>) -> Unit) {
        deliverExecutor.execute {
            callback(EventInfoStore.properties)
        }
    }

    @RequiresPermission(allOf = [Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE])
    override fun initialize(
        context: Context,
        batchLimit: Int?,
        uploadPeriodInSeconds: Long?,
        startUploadDelayInSecond: Long?,
        eventExpiredInDays: Int?,
        debug: Boolean,
        persistableLog: Boolean,
        eventHandlerCallback: ((Int, String) -> Unit)?,
        isInitPeriodicWork: Boolean,
        uploadEventBaseUrl: String?,
        fgEventPeriodInSeconds: Long?,
        xAppId: String?,
        xDeviceInfo: String?,
        mainProcess: String?,
        isEnableCronet: Boolean?,
        uploadIpAddress: List<String>?,
    ) {
        // Second and later calls return silently, even with different arguments.
        if (!initialized.compareAndSet(false, true)) {
            return
        }

        // EventDispatcher is added before the engine, so it receives each event and property
        // first.
        delivers.add(EventDispatcher)
        if (eventHandlerCallback != null) {
            EventHandler.INSTANCE.addEventHandler(eventHandlerCallback)
        }
        // The caller's callback is registered before this point, so it also hears INIT_STEP_1. The
        // step codes let listeners see how far setup got if a later step throws.
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_1)

        // True only when the system property names this app's package.
        val debugApp = SystemProperties.read("debug.guru.analytics.app") == context.packageName
        // Logs are written to disk when this app is the debug app or the caller asks for
        // persistent logs.
        if (debugApp || persistableLog) {
            Timber.plant(PersistentTree(context, debug))
        }
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_2)

        val debugUrl: String? = SystemProperties.read("debug.guru.analytics.url")
        // Either source turns debug mode on; setDebug can change it later.
        debugMode = debugApp || debug
        Timber.d("[$internalVersion]initialize batchLimit:$batchLimit uploadPeriodInSecond:$uploadPeriodInSeconds" +
                " startUploadDelayInSecond:$startUploadDelayInSecond eventExpiredInDays:$eventExpiredInDays" +
                " debug:$debugMode debugUrl:$debugUrl")
        GuruAnalyticsDatabase.initialize(context.applicationContext)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_3)

        // For the debug app a non-empty debug URL from system properties takes precedence
        val baseUrl: String? = if (debugApp && !debugUrl.isNullOrEmpty()) {
            debugUrl
        } else {
            uploadEventBaseUrl
        }
        DeviceInfoStore.setDeviceInfo(context)
        ServiceLocator.setDebug(debug)
        // Identifying headers go to ServiceLocator before Cronet and the engine are created.
        ServiceLocator.addHeaderParam("X-APP-ID", xAppId)
        ServiceLocator.addHeaderParam("X-DEVICE-INFO", xDeviceInfo)
        ServiceLocator.setUploadIpAddress(uploadIpAddress)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_4)

        // On successful Cronet setup this records guru_anm=cronet through setUserProperty, which
        // queues it for the receivers present when the task runs, and marks Cronet use in the
        // audit.
        CronetHelper.init(context, isEnableCronet) { isSuccessInit ->
            if (isSuccessInit) {
                setUserProperty("guru_anm", "cronet")
                GuruAnalyticsAudit.useCronet = true
            }
        }
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_5)

        var uri: Uri? = null
        if (!baseUrl.isNullOrBlank()) {
            uri = runCatching { Uri.parse(baseUrl) }.getOrNull()
            if (uri == null || uri.scheme?.startsWith("http") != true) {
                throw IllegalArgumentException(
                    "initialize updateEventBaseUrl:$baseUrl incorrect format"
                )
            }
        }
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_6)

        // Unset values fall back to EventEngine defaults. Expiry is max(7, value): 3 becomes 7,
        // while 30 stays 30.
        val eventEngine = EventEngine(
            context = context,
            batchLimit = batchLimit ?: EventEngine.DEFAULT_BATCH_LIMIT,
            uploadPeriodInSeconds = uploadPeriodInSeconds ?: EventEngine.DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
            eventExpiredInDays = 7.coerceAtLeast(eventExpiredInDays ?: EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS),
            uploadEventBaseUri = uri
        )
        // The engine is registered before start, so events queued from now on reach it.
        delivers.add(eventEngine)
        eventEngine.start(startUploadDelayInSecond)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_7)

        // Assigned only after start, so engine-backed methods stay inert until the engine is
        // running.
        this.engine = eventEngine
        if (isInitPeriodicWork) {
            val currentProcess = AndroidUtils.getProcessName(context)
            val msg =
                "initialize ${mainProcess == currentProcess} currentProcess:$currentProcess mainProcess:$mainProcess"
            Timber.d(msg)
            // Periodic work is scheduled when no main process is given or this is that process. In
            // any other named process an error_process event records its name instead. When the
            // current process name is unknown, nothing happens.
            if (mainProcess.isNullOrBlank() || mainProcess == currentProcess) {
                initAnalyticsPeriodic(context)
            }else if (!currentProcess.isNullOrBlank()){
                val params = LinkedHashMap<String, Any>()
                params["process"] = currentProcess
                GuruAnalytics.INSTANCE.logEvent("error_process", param = params)
            }
        }
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_8)

        EventHandler.INSTANCE.notifyEventHandler(
            AnalyticsCode.STATE_INITIALIZED, mapOf(
                "version_code" to internalVersion,
                "batchLimit" to batchLimit,
                "uploadPeriodInSecond" to uploadPeriodInSeconds,
                "startUploadDelayInSecond" to startUploadDelayInSecond,
                "eventExpiredInDays" to eventExpiredInDays,
                "uploadEventBaseUri" to uri.toString(),
                "enabledCronet" to (isEnableCronet ?: false),
                "unloadIpAddress" to (uploadIpAddress?.joinToString("|") ?: ""),
                "debug" to debug,
            )
        )
        // Stores the URL only when the caller supplied one. The stored value is baseUrl, so for
        // the debug app it may be the debug URL.
        if(!uploadEventBaseUrl.isNullOrEmpty()) {
            PreferencesManager.getInstance(context).uploadEventBaseUrl = baseUrl
        }
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_STEP_9)

        // Set last, so the audit snapshot shows initialized only after every step succeeded.
        GuruAnalyticsAudit.initialized = true
    }

    override fun isDebug(): Boolean = debugMode

    override fun logEvent(
        eventName: String,
        itemCategory: String?,
        itemName: String?,
        value: Number?,
        param: Map<String, Any>?,
        options: AnalyticsOptions,
    ) {
        // Requires a non-blank name of at most 128 characters that starts with a character
        // EventChecker accepts as a letter and has nothing it flags as non-alphanumeric. A bad
        // name throws on the caller's thread, before anything is queued.
        if (eventName.isBlank() || eventName.length > 128 || !EventChecker.isAlphabet(eventName[0]) || EventChecker.containsNonAlphaNumeric(eventName)) {
            throw IllegalArgumentException("name$eventName must contain 1 to 128 alphanumeric characters.")
        }
        if (reservedEventNames.contains(eventName)) {
            throw IllegalArgumentException("Event name($eventName) is reserved and cannot be used")
        }
        deliverEvent(EventItem(eventName, itemCategory, itemName, value, param), options)
    }

    /**
     * Returns the store's map directly, without waiting for queued property tasks the way
     * getUserProperties does.
     */
    override fun peakUserProperties(): MutableMap<String, String> {
        return EventInfoStore.properties
    }

    override fun removeEventHandler(listener: (Int, String) -> Unit) {
        EventHandler.INSTANCE.removeEventHandler(listener)
    }

    override fun removeUserProperties(keys: Set<String>) {
        removeProperties(keys)
    }

    override fun removeUserProperty(key: String) {
        removeProperties(setOf(key))
    }

    override fun setAdId(adId: String) {
        EventInfoStore.setAdId(adId)
        Timber.d("setAdId:$adId")
    }

    override fun setAdjustId(adjustId: String) {
        EventInfoStore.setAdjustId(adjustId)
        Timber.d("setAdjustId:$adjustId")
    }

    override fun setDebug(debugMode: Boolean) {
        this.debugMode = debugMode
    }

    override fun setDeviceId(deviceId: String) {
        EventInfoStore.setDeviceId(deviceId)
        Timber.d("setDeviceId:$deviceId")
    }

    override fun setEnableUpload(enabled: Boolean) {
        engine?.setEnableUpload(enabled)
    }

    override fun setFirebaseId(firebaseId: String) {
        EventInfoStore.setFirebaseId(firebaseId)
        Timber.d("setFirebaseId:$firebaseId")
    }

    override fun setScreen(screenName: String) {
        EventInfoStore.setScreen(screenName)
        Timber.d("setScreen:$screenName")
    }

    override fun setUid(uid: String) {
        EventInfoStore.setUid(uid)
        Timber.d("setUid:$uid")
    }

    override fun setUploadEventBaseUrl(
        context: Context,
        updateEventBaseUrl: String,
    ) {
        // Only the empty string is rejected here; other checks are left to ServiceLocator.
        if (updateEventBaseUrl.isEmpty()) {
            throw IllegalArgumentException("updateEventBaseUrl:$updateEventBaseUrl is empty")
        }
        // Unlike initialize, this updates ServiceLocator's live URL as well as the saved
        // preference.
        ServiceLocator.updateAnalyticsBaseUrl(context.applicationContext, updateEventBaseUrl)
        PreferencesManager.getInstance(context).uploadEventBaseUrl = updateEventBaseUrl
        Timber.d("setUploadEventBaseUrl:$updateEventBaseUrl")
    }

    override fun setUserProperty(key: String, value: String) {
        // Same rule as event names, but limited to 24 characters.
        if (key.isBlank() || key.length > 24 || !EventChecker.isAlphabet(key[0]) || EventChecker.containsNonAlphaNumeric(key)) {
            throw IllegalArgumentException("name$key must contain 1 to 24 alphanumeric characters.")
        }
        deliverProperty(key, value)
    }

    override fun snapshotAnalyticsAudit(): String {
        return GsonUtil.gson.toJson(GuruAnalyticsAudit.snapshot())
    }

    /**
     * Any Throwable while zipping is swallowed and reported as a null result.
     */
    override fun zipLogs(context: Context): File? {
        return try {
            PersistentTree(context).zipLogs()
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Logging happens on the caller's thread; the fan-out runs in order on the executor.
     */
    private fun deliverEvent(ev: EventItem, options: AnalyticsOptions) {
        Timber.tag("GuruAnalytics").d("deliverEvent ${ev.eventName}!")
        deliverExecutor.execute {
            for (deliver in delivers) {
                deliver.deliverEvent(ev, options)
            }
        }
    }

    private fun deliverProperty(name: String, value: String) {
        Timber.tag("GuruAnalytics").d("deliverProperty $name = $value")
        deliverExecutor.execute {
            for (deliver in delivers) {
                deliver.deliverProperty(name, value)
            }
        }
    }

    /**
     * Builds work that runs at most once in each 6-hour period, within its last 15 minutes and
     * only on a connected network, retrying with a linear 15-minute backoff.
     */
    private fun initAnalyticsPeriodic(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val uploadWorkRequest = PeriodicWorkRequest
            .Builder(AnalyticsWorker::class.java, 6, TimeUnit.HOURS, 15, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 15, TimeUnit.MINUTES)
            .addTag("Analytics")
            .setConstraints(constraints)
            .build()

        Timber.d("initAnalyticsPeriodic")

        // REPLACE swaps out any existing unique work named "GuruAnalytics", so repeat scheduling
        // keeps a single periodic job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "GuruAnalytics",
            ExistingPeriodicWorkPolicy.REPLACE,
            uploadWorkRequest,
        )
        // The reported intervals are fixed strings matching the values in the request above.
        EventHandler.INSTANCE.notifyEventHandler(
            AnalyticsCode.PERIODIC_WORK_ENQUEUE, mapOf(
                "repeatInterval" to "6h",
                "flexTimeInterval" to "15m"
            )
        )
    }


    /**
     * Queued on the same executor, so removals are ordered with earlier and later property writes.
     */
    private fun removeProperties(keys: Set<String>) {
        Timber.tag("GuruAnalytics").d("removeProperties $keys")
        deliverExecutor.execute {
            for (deliver in delivers) {
                deliver.removeProperties(keys)
            }
        }
    }
}
