/*
 * Queues analytics events in a local database and uploads them in batches once the device is
 * connected. deliverEvent does not write the item here; it only emits a pending signal, bumps the
 * persisted total and, for priority 0, asks for an immediate upload. start runs once: it purges
 * expired rows, binds the connection and lifecycle monitors, then after an optional delay logs
 * first_open and wires the polling pipeline. Each upload trigger loads and marks rows on the
 * database thread, splits them into batches, sends each batch and deletes only the rows whose
 * batch succeeded. Counters are kept both in preferences and in GuruAnalyticsAudit.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.Uri
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.DateTimeUtils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

/**
 * batchLimit is both the size cap of the pending-signal buffer and the size of each upload batch.
 * uploadPeriodInSeconds is the buffer's time span, and eventExpiredInDays is the retention window
 * used by validateEvents.
 */
class EventEngine(
    private val context: Context,
    private val batchLimit: Int = DEFAULT_BATCH_LIMIT,
    private val uploadPeriodInSeconds: Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
    private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
    private val uploadEventBaseUri: Uri? = null
) : EventDeliver {

    /**
     * Created on first use, with the application context and the optional upload base Uri.
     */
    private val guruRepository: GuruRepository by lazy {
        ServiceLocator.provideGuruRepository(
            context.applicationContext,
            uploadEventBaseUri
        )
    }
    private val preferencesManager: PreferencesManager by lazy {
        PreferencesManager.getInstance(
            context
        )
    }
    private val lifecycleMonitor = AppLifecycleMonitor(context)

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * Each value stands for one delivered event; only how many values reach a buffer matters, not
     * the values themselves.
     */
    private val pendingEventSubject: PublishSubject<Int> = PublishSubject.create()
    /**
     * Triggers an upload outside the timed buffer.
     */
    private val forceUploadSubject: PublishSubject<Boolean> = PublishSubject.create()
    /**
     * Lets start run its setup only once per instance.
     */
    private val started = AtomicBoolean(false)

    /**
     * Read by the polling filter; while false, triggers are dropped and stored events stay in the
     * database.
     */
    private var enableUpload = true

    fun setEnableUpload(enableUpload: Boolean) {
        this.enableUpload = enableUpload
        val map = mapOf(
            "enable" to enableUpload
        )
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ENABLE_UPLOAD, map)
    }

    /**
     * Missing preference values count as 0.
     */
    val eventsStatics: EventStatistic
        get() {
            val eventCountAll = preferencesManager.eventCountAll ?: 0
            val eventCountDeleted = preferencesManager.eventCountDeleted ?: 0
            val eventCountUploaded = preferencesManager.eventCountUploaded ?: 0
            return EventStatistic(
                eventCountAll,
                eventCountDeleted,
                eventCountUploaded
            )
        }


    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        pendingEventSubject.onNext(1)
        increaseEventCount()
        // Priority 0 asks for an upload now instead of waiting for the buffer window or batch
        // size.
        if (options.priority == 0) {
            forceUpload()
        }
    }

    override fun removeProperties(keys: Set<String>) {
    }

    override fun deliverProperty(name: String, value: String) {
    }

    private fun forceUpload() {
        forceUploadSubject.onNext(true)
    }

    private fun increaseEventCount() {
        // A missing stored count is treated as 0, so a stored 41 becomes 42 and the first event
        // ever stores 1.
        val total = (preferencesManager.eventCountAll ?: 0) + 1
        preferencesManager.eventCountAll = total
        GuruAnalyticsAudit.apply {
            this.total = total
            this.sessionTotal += 1
        }
    }

    fun start(startUploadDelay: Long?) {
        // A second call is a no-op, even if it passes a different delay.
        if (started.compareAndSet(false, true)) {
            prepare()
            ConnectionStateMonitor.bindConnectionStateChanged(context.applicationContext)
            lifecycleMonitor.initialize()

            // A null delay runs the work at once on the single-thread scheduler. engineInitialized
            // is set right away, before this delayed work runs.
            scheduler.scheduleDirect({
                EventDispatcher.start()
                logFirstOpen()
                startWork()
                val map = mapOf(
                    "startUploadDelayInSecond" to startUploadDelay
                )
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.STATE_START_WORK, map)
            }, startUploadDelay ?: 0, TimeUnit.SECONDS)
            GuruAnalyticsAudit.engineInitialized = true
        }
    }

    private fun logEventWithoutDelay(
        event: String,
        category: String? = null,
        action: String? = null,
        value: Int? = null,
        customMap: Map<String, Any>? = null
    ) {
        val eventItem = EventItem(
            event,
            category,
            action,
            value,
            customMap
        )
        // The entity is built directly and not read from the database, so on failure it must be
        // inserted rather than reset.
        val newEvent: EventEntity = EventInfoStore.deriveEvent(eventItem)
        compositeDisposable.add(Flowable.just(listOf(newEvent))
            .flatMap {
                // Without a connection the event is stored for a later upload
                if (!AndroidUtils.isInternetAvailable(context)) {
                    GuruAnalyticsDatabase.getInstance().eventDao().addEvents(it)
                    Flowable.empty<List<EventEntity>>()
                } else Flowable.just(it)
            }
            .flatMapSingle {
                // withoutDelay makes a failed upload insert the entity with addEvents.
                uploadEventsInternal(it, true)
            }
            .subscribe {
            }
        )
    }


    private fun logFirstOpen() {
        // Only an explicit true counts; null or false skips the event. The flag is cleared right
        // after logging, so later starts skip it.
        if (preferencesManager.isFirstOpen == true) {
            GuruAnalytics.INSTANCE.logEvent("first_open", options = AnalyticsOptions(0))
            preferencesManager.isFirstOpen = false
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FIRST_OPEN)
        }
    }

    private fun pollEvents() {
        logDebug("pollEvents()!! $uploadPeriodInSeconds $batchLimit")
        // Emits a list whenever the period elapses or batchLimit signals arrive, whichever comes
        // first. With the defaults, 25 events within 10 seconds emit at once. The timer also emits
        // empty lists, and these still trigger an upload. DROP discards lists while downstream is
        // busy.
        val onTimePolling = pendingEventSubject.buffer(
            uploadPeriodInSeconds,
            TimeUnit.SECONDS,
            batchLimit
        ).toFlowable(BackpressureStrategy.DROP)
            .doOnNext {
                logDebug("pendingEvent ${it.size}")
            }
        // Also records the latest connection state for the audit.
        val networkPolling = ConnectionStateMonitor.getConnectStateFlowable().doOnNext {
            GuruAnalyticsAudit.connectionState = it
            logDebug("network $it")
        }
        // Fed by forceUpload, from priority-0 events and from startWork.
        val backupIfFirstEventUploadFails =
            forceUploadSubject.toFlowable(BackpressureStrategy.DROP)
        // Every trigger is combined with the latest connection state; uploads run only while connected
        compositeDisposable.add(Flowable.combineLatest<Any, Boolean, Boolean>(
            Flowable.merge(onTimePolling, backupIfFirstEventUploadFails),
            networkPolling,
            { _, connect -> connect })
            .filter { logDebug("pollEvent filter $it"); it }
            .filter { enableUpload }
            .flatMap {
                // Each trigger asks for up to 500 rows, independent of batchLimit; batchLimit only
                // sizes the batches sent.
                uploadEvents(500)
            }
            .subscribe()
        )
    }

    /**
     * validateEvents maps its own errors to (-1, -1), so the error callback here only logs.
     */
    private fun prepare() {
        compositeDisposable.add(validateEvents()
            .subscribe(
                {
                    Timber.d("validateEvents deleted:${it.first} reset:${it.second}")
                },
                Timber::d
            )
        )

    }

    // Splits the entities into batches of at most batchLimit items
    private fun splitEntities(entities: List<EventEntity>): Flowable<List<EventEntity>> {
        // For 60 entities and a limit of 25, ceil(2.4) gives 3 batches, covering 0–25, 25–50 and
        // 50–60. An empty list gives 0 batches and an empty Flowable. The batches are subList
        // views over the given list.
        val size = entities.size
        val splitBatch = ceil(size.toDouble() / batchLimit.toDouble()).toInt()
        val batchItems = ArrayList<List<EventEntity>>(splitBatch)
        for (i in 0 until splitBatch) {
            val fromBatch = batchLimit * i
            val toBatch = size.coerceAtMost(batchLimit * (i + 1))
            val batch = entities.subList(fromBatch, toBatch)
            batchItems.add(batch)
        }
        return Flowable.fromIterable(batchItems)
    }

    private fun startWork() {
        pollEvents()
        // Requests one upload right after polling is wired, so stored events go out as soon as a
        // connected state arrives instead of after the first period.
        forceUpload()
        Timber.d("UploadEventDaemon started!!")
    }


    @Suppress("RedundantLambdaArrow")
    internal fun uploadEvents(count: Int): Flowable<List<EventEntity>> {
        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        GuruAnalyticsAudit.uploadReady = true
        logDebug("uploadEvents: $count")
        return Flowable.just(count)
            .map { eventDao.loadAndMarkUploadEvents(it) }
            .onErrorReturn {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_LOAD_MARK, it.message)
                eventDao.loadAndMarkUploadEvents(batchLimit)
            }
            .filter { it.isNotEmpty() }
            .subscribeOn(dbScheduler)
            .observeOn(scheduler)
            .concatMap { splitEntities(it) }
            .flatMapSingle { uploadEventsInternal(it) }
            .filter { it.isNotEmpty() }
            .doOnNext { result ->
                eventDao.deleteEvents(result)
                if (GuruAnalytics.INSTANCE.isDebug()) {
                    result.forEach { logEvent(it) }
                }
            }
    }

    internal fun validateEvents(): Single<Pair<Int, Int>> {
        return Single.create<Pair<Int, Int>> { emitter ->
            val currentDate = DateTimeUtils.eventAt()
            // With the default of 7 days, 7 × 86400000 = 604800000 ms are subtracted, and rows
            // stamped before that point are deleted.
            val expiredDate = currentDate.minus(eventExpiredInDays * 86400000L)
            Timber.d("validateEvents $currentDate $expiredDate $eventExpiredInDays")
            val result = GuruAnalyticsDatabase.getInstance().eventDao()
                .deleteExpiredEvents(expiredDate)
            // Counters and notifications change only when at least one row was deleted; the pair
            // is emitted either way.
            if (result.first > 0) {
                val totalDeleted =
                    (preferencesManager.eventCountDeleted ?: 0) + (result.first)
                preferencesManager.eventCountDeleted = totalDeleted
                GuruAnalyticsAudit.apply {
                    deleted = totalDeleted
                    sessionDeleted += result.first
                }
                val map = mapOf(
                    "expiredCount" to result.first,
                    "allDeleteCount" to (preferencesManager.eventCountDeleted)
                )
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.DELETE_EXPIRED, map)
            }
            emitter.onSuccess(result)
        }.subscribeOn(dbScheduler)
            .onErrorReturn {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_DELETE_EXPIRED, it.message)
                Pair(-1, -1)
            }
    }

    private fun uploadEventsInternal(
        entities: List<EventEntity>,
        withoutDelay: Boolean = false
    ): Single<List<EventEntity>> {
        val params = ApiParamUtils.generateApiParam(entities)
        return guruRepository.uploadEvents(params)
            .map { true }
            .observeOn(dbScheduler)
            .doOnError { e ->
                if (withoutDelay) {
                    GuruAnalyticsDatabase.getInstance().eventDao().addEvents(entities)
                } else {
                    GuruAnalyticsDatabase.getInstance().eventDao().updateEventDefault(entities)
                }

                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_FAIL, e.message)
            }
            .doOnSuccess {
                val totalUploaded =
                    (preferencesManager.eventCountUploaded ?: 0) + entities.size
                preferencesManager.eventCountUploaded = totalUploaded
                GuruAnalyticsAudit.apply {
                    uploaded = totalUploaded
                    sessionUploaded += entities.size
                }
                val map = mapOf(
                    "count" to entities.size,
                    "eventNames" to entities.joinToString(",") { entity -> entity.event },
                    "allUploadedCount" to preferencesManager.eventCountUploaded
                )
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.UPLOAD_SUCCESS, map)
            }
            .onErrorReturn {
                false
            }
            // A failed upload yields an empty list, so nothing gets deleted
            .map { if (!it) listOf() else entities }
    }


    companion object {
        const val DEFAULT_BATCH_LIMIT = 25
        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS = 60L
        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7
        private const val TAG = "UploadEvents"
        /**
         * These two single-thread schedulers are shared by every instance. scheduler runs start-up
         * and upload orchestration; dbScheduler serializes database work.
         */
        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        private val dbScheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        /**
         * Used only by logEvent, to stamp each uploaded event with its event time.
         */
        private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        fun logDebug(message: String, vararg args: Any) {
            // Debug messages are emitted only in debug mode, tagged UploadEvents.
            if (GuruAnalytics.INSTANCE.isDebug()) {
                Timber.tag(TAG).d(message, *args)
            }
        }

        fun logEvent(event: EventEntity) {
            // Writes at PersistentTree.PRIORITY_EVENT, so the persistent tree can tell
            // uploaded-event lines apart from ordinary logs.
            Timber.log(
                PersistentTree.PRIORITY_EVENT,
                "[${dateTimeFormatter.format(event.at)}] ${event.event} ${event.json}"
            )
        }
    }
}
