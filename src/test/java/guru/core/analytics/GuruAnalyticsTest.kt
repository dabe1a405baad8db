/*
 * Runs the analytics library end to end. GuruAnalytics is built once in the companion against a
 * local CollectServer, with a batch limit of 5, a one-hour upload period, a seven-day expiry, and
 * a handler that records every code and message. Tests log events, mostly at priority 0 to force
 * an upload, then check what the server received, what the Room database still holds and which
 * codes the handler saw. Because all of this is shared, tests assert on events they name
 * themselves, wait with await for anything asynchronous, and restore settings they change, such as
 * upload enablement and the base URL.
 */
package guru.core.analytics

import android.app.Application
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.AnalyticsWorker
import guru.core.analytics.log.PersistentTree
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.analytics.CollectServer
import timber.log.Timber

/**
 * The jobs of the analytics library, run through the Builder and INSTANCE as an app does. The
 * instance is initialized once per process, so every test shares one build against one stand-in
 * collect server, reached through a host name that only the given loopback address resolves.
 */
@RunWith(RobolectricTestRunner::class)
class GuruAnalyticsTest {
    companion object {
        /**
         * Received events build up across all tests, so assertions look only at each test's own
         * names.
         */
        val server = CollectServer()
        /**
         * Every handler callback since the build, in order, in a list tests can read while
         * callbacks are still appended.
         */
        val handled = CopyOnWriteArrayList<Pair<Int, String>>()
        lateinit var app: Application
        private val db = Executors.newSingleThreadExecutor()

        /** Room refuses the main thread, which is the test's thread under Robolectric. */
        fun <T> onDb(block: () -> T): T = db.submit(block).get()

        /**
         * The first test to touch analytics does the build. The database must be initialized
         * before the stale row is written, and that row written before build() so the start-up
         * expiry pass finds it.
         */
        val analytics: GuruAnalytics by lazy {
            app = ApplicationProvider.getApplicationContext()
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            // Running androidx-startup's InitializationProvider performs its initializers, such as
            // WorkManager's, which the periodic work needs.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
            GuruAnalyticsDatabase.initialize(app)
            // an event stored 8 days ago, before this start
            onDb { GuruAnalyticsDatabase.getInstance().eventDao().addEvent(EventInfoStore.deriveEvent(EventItem("stale"), ahead = 8 * 86_400_000L)) }
            // isInitPeriodicWork(true) enqueues the unique periodic work a later test looks up.
            GuruAnalytics.Builder(app)
                .setBatchLimit(5)
                .setUploadPeriodInSeconds(3600)
                .setEventExpiredInDays(7)
                .setUploadEventBaseUrl("http://collect.invalid:${server.port}/")
                .setUploadIpAddress(listOf("127.0.0.1"))
                .isInitPeriodicWork(true)
                .setEventHandlerCallback { code, message -> handled += code to message }
                .build()
                // the start's own upload (first_open, priority 0) is done before a test begins
                .also { server.await { eventNames().contains("first_open") } }
        }

        /**
         * Only the codes, in arrival order.
         */
        fun codes() = handled.map { it.first }

        /**
         * AnalyticsOptions(0) gives priority 0, which triggers an upload of everything pending,
         * not only this event.
         */
        fun uploadNow(name: String, param: Map<String, Any>? = null) =
            analytics.logEvent(name, param = param, options = AnalyticsOptions(0))

        /**
         * Every copy of the named event the server has received so far, across all tests.
         */
        fun received(name: String) = server.events.filter { it.get("event").asString == name }
    }

    @Test
    fun buildInitializesOnceThroughEveryStep() {
        val built = analytics
        val steps = listOf(
            AnalyticsCode.INIT_STEP_1, AnalyticsCode.INIT_STEP_2, AnalyticsCode.INIT_STEP_3, AnalyticsCode.INIT_STEP_4,
            AnalyticsCode.INIT_STEP_5, AnalyticsCode.INIT_STEP_6, AnalyticsCode.INIT_STEP_7, AnalyticsCode.INIT_STEP_8,
            AnalyticsCode.STATE_INITIALIZED, AnalyticsCode.INIT_STEP_9
        ).map { it.code }
        // Filtering ignores unrelated codes in between, but the steps must appear exactly once
        // each and in this order, STATE_INITIALIZED before INIT_STEP_9.
        assertEquals(steps, codes().filter { it in steps })
        // The STATE_INITIALIZED message is JSON holding the settings in force.
        val state = JSONObject(handled.first { it.first == AnalyticsCode.STATE_INITIALIZED.code }.second)
        assertEquals(5, state.getInt("batchLimit"))
        assertEquals("http://collect.invalid:${server.port}/", state.getString("uploadEventBaseUri"))
        assertTrue(server.await { received("first_open").isNotEmpty() })

        // A second Builder with a different batch limit returns the same instance and does not run
        // the init steps again.
        assertTrue(built === GuruAnalytics.Builder(app).setBatchLimit(99).build())
        assertEquals(1, codes().count { it == AnalyticsCode.INIT_STEP_1.code })
    }

    @Test
    fun logEventChecksTheName() {
        // Rejected: empty, a leading digit or underscore, a dash or space, more than 128
        // characters, and the exact name test.
        for (bad in listOf("", "1abc", "_abc", "with-dash", "with space", "x".repeat(129), "test")) {
            assertThrows(bad, IllegalArgumentException::class.java) { analytics.logEvent(bad) }
        }
        analytics.logEvent("a")
        analytics.logEvent("Test_" + "x".repeat(123))
        // The two events above have default priority and wait; this priority-0 event sends them
        // along with it.
        uploadNow("name_flush")
        assertTrue(server.await { received("name_flush").isNotEmpty() })
        // The 128-character name arrives whole, so the limit is inclusive and names are not cut.
        assertEquals(listOf("Test_" + "x".repeat(123)), server.eventNames().filter { it.startsWith("Test_") })
        assertEquals(1, received("a").size)
    }

    @Test
    fun eventsUploadInBatchesAndAreDeletedAfterSuccess() {
        analytics
        val before = analytics.getEventsStatics()
        repeat(12) { analytics.logEvent("batch_$it") }
        // every 5 events fill the buffer and start an upload by size; the rest wait for a trigger
        assertTrue(server.await { server.eventNames().count { it.startsWith("batch_") } >= 5 })
        uploadNow("batch_flush")
        // Twelve batch_N events plus batch_flush make 13 names starting with batch_.
        assertTrue(server.await { received("batch_flush").isNotEmpty() && server.eventNames().count { it.startsWith("batch_") } == 13 })
        // No upload ever carries more than the batch limit of 5, the flush of the remainder
        // included.
        assertTrue(server.uploads.all { it.size <= 5 })
        assertTrue(server.uploads.any { batch -> batch.size == 5 && batch.all { it.get("event").asString.startsWith("batch_") } })
        // Rows are deleted only after the server has taken them, so this waits for the database to
        // drain.
        assertTrue(server.await { onDb { GuruAnalyticsDatabase.getInstance().eventDao().getAllEvents() }.none { it.event.startsWith("batch_") } })
        val after = analytics.getEventsStatics()
        assertEquals(before.eventCountAll + 13, after.eventCountAll)
        // At least, because uploads from other tests may land between the two snapshots.
        assertTrue(after.eventCountUploaded >= before.eventCountUploaded + 13)
    }

    @Test
    fun priorityZeroUploadsAtOnceAndAFailedUploadKeepsTheEvents() {
        analytics
        analytics.logEvent("waiting")
        // With neither priority 0 nor a full batch, nothing triggers an upload, so half a second
        // later the event is still only stored.
        Thread.sleep(500)
        assertTrue(received("waiting").isEmpty())

        // The server rejects the next upload; UPLOAD_FAIL is reported, both events stay in the
        // database and neither reaches the server.
        server.failNext.set(1)
        uploadNow("refused")
        assertTrue(server.await { codes().contains(AnalyticsCode.UPLOAD_FAIL.code) })
        val kept = onDb { GuruAnalyticsDatabase.getInstance().eventDao().getAllEvents() }.map { it.event }
        assertTrue(kept.containsAll(listOf("waiting", "refused")))
        assertTrue(received("refused").isEmpty())

        // The next priority-0 upload sends all three exactly once each, so the failed attempt
        // neither lost nor doubled them.
        uploadNow("retry")
        assertTrue(server.await { listOf("waiting", "refused", "retry").all { received(it).size == 1 } })
    }

    @Test
    fun userPropertiesIdsAndScreenRideInEachEvent() {
        analytics.setUid("u1")
        analytics.setAdId("ad1")
        analytics.setAdjustId("adj1")
        analytics.setFirebaseId("fb1")
        analytics.setDeviceId("dev1")
        analytics.setScreen("shop")
        analytics.setUserProperty("coin", "5")
        analytics.setUserProperty("hp", "3")
        analytics.setUserProperty("exp", "9")
        // A 25-character key is rejected, and so is a key starting with a digit.
        assertThrows(IllegalArgumentException::class.java) { analytics.setUserProperty("k".repeat(25), "v") }
        assertThrows(IllegalArgumentException::class.java) { analytics.setUserProperty("9lives", "v") }
        // The setScreen value overrides screen_name in params; level is an Int and travels under
        // "i".
        uploadNow("with_props", mapOf("screen_name" to "ignored", "level" to 3))
        assertTrue(server.await { received("with_props").isNotEmpty() })
        val event = received("with_props").single()
        // The five ids go in the event's info object and nothing else is there.
        assertEquals(mapOf("uid" to "u1", "adId" to "ad1", "adjustId" to "adj1", "firebaseId" to "fb1", "deviceId" to "dev1"),
            event.getAsJsonObject("info").entrySet().associate { it.key to it.value.asString })
        assertEquals("shop", event.getAsJsonObject("param").getAsJsonObject("screen_name").get("s").asString)
        assertEquals(3, event.getAsJsonObject("param").getAsJsonObject("level").get("i").asInt)
        assertEquals("5", event.getAsJsonObject("properties").get("coin").asString)

        analytics.removeUserProperty("coin")
        analytics.removeUserProperties(setOf("hp", "exp"))
        var seen: Map<String, String>? = null
        // getUserProperties answers through a callback, so the test waits for it, then compares it
        // with the direct read from peakUserProperties.
        analytics.getUserProperties { seen = it }
        assertTrue(server.await { seen != null })
        assertFalse(seen!!.keys.any { it in setOf("coin", "hp", "exp") })
        assertEquals(seen, analytics.peakUserProperties())
        uploadNow("without_props")
        assertTrue(server.await { received("without_props").isNotEmpty() })
        assertFalse(received("without_props").single().getAsJsonObject("properties").has("coin"))
    }

    @Test
    fun uploadsCanBeStoppedResumedAndSentElsewhere() {
        // While upload is disabled even a priority-0 event stays stored; once enabled, the next
        // upload sends it along with the new one.
        analytics.setEnableUpload(false)
        uploadNow("while_disabled")
        Thread.sleep(1000)
        assertTrue(received("while_disabled").isEmpty())
        analytics.setEnableUpload(true)
        uploadNow("after_enable")
        assertTrue(server.await { received("while_disabled").isNotEmpty() && received("after_enable").isNotEmpty() })

        // A second server for this block only; use closes it at the end.
        CollectServer().use { other ->
            val url = "http://collect.invalid:${other.port}/"
            // The base URL is persisted in PreferencesManager, so finally points it back at the
            // shared server for the other tests.
            analytics.setUploadEventBaseUrl(app, url)
            try {
                uploadNow("elsewhere")
                assertTrue(other.await { eventNames().contains("elsewhere") })
                assertEquals(url, PreferencesManager.getInstance(app).uploadEventBaseUrl)
            } finally {
                analytics.setUploadEventBaseUrl(app, "http://collect.invalid:${server.port}/")
            }
        }
        assertTrue(received("elsewhere").isEmpty())
        // An empty base URL is rejected.
        assertThrows(IllegalArgumentException::class.java) { analytics.setUploadEventBaseUrl(app, "") }
    }

    @Test
    fun firstOpenOnceAndForegroundTimeFromTheProcessLifecycle() {
        analytics
        assertTrue(server.await { received("first_open").isNotEmpty() })
        // After the first start the first-open flag is false, so first_open is sent once only, as
        // the end of this test checks.
        assertEquals(false, PreferencesManager.getInstance(app).isFirstOpen)

        // the process lifecycle follows this test's Application
        ProcessLifecycleInitializer().create(ApplicationProvider.getApplicationContext())
        // Idling the main looper 45 seconds moves Robolectric's clock on while the activity is
        // resumed. Stopping the activity sends the process to the background, which must report
        // EVENT_FG with a duration of at least 45000 ms.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        activity.pause().stop().destroy()
        // The process lifecycle reports the stop after a short delay, so the looper is idled
        // another second before looking for the code.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val fg = handled.lastOrNull { it.first == AnalyticsCode.EVENT_FG.code }
        assertTrue(JSONObject(fg!!.second).getLong("duration") >= 45_000)
        uploadNow("fg_flush")
        // The fg event itself is stored and sent, with duration as an integer param.
        assertTrue(server.await { received("fg").any { it.getAsJsonObject("param").getAsJsonObject("duration").get("i").asLong >= 45_000 } })
        assertEquals(1, received("first_open").size)
    }

    @Test
    fun expiredEventsAreDeletedAtStart() {
        analytics
        // The stale row written before the build is 8 days old against a 7-day expiry; it is the
        // one expired row deleted at start and is never uploaded.
        assertTrue(server.await { codes().contains(AnalyticsCode.DELETE_EXPIRED.code) })
        assertEquals(1, JSONObject(handled.first { it.first == AnalyticsCode.DELETE_EXPIRED.code }.second).getInt("expiredCount"))
        assertTrue(analytics.getEventsStatics().eventCountDeleted >= 1)
        assertTrue(received("stale").isEmpty())
    }

    @Test
    fun periodicWorkIsEnqueuedAndTheWorkerUploadsPendingEvents() {
        analytics
        // The library enqueues under this unique work name with the Analytics tag; exactly one
        // entry means it was enqueued once.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("GuruAnalytics").get()
        assertEquals(1, work.size)
        assertTrue(work.single().tags.contains("Analytics"))

        // With upload disabled the priority-0 event stays stored; the test waits for the row to
        // appear before running the worker.
        analytics.setEnableUpload(false)
        uploadNow("for_worker")
        assertTrue(server.await { onDb { GuruAnalyticsDatabase.getInstance().eventDao().getAllEvents() }.any { it.event == "for_worker" } })
        // startWork runs the worker directly, outside WorkManager's schedule. The event must reach
        // the server exactly once by the time upload has been enabled again.
        val result = TestListenableWorkerBuilder<AnalyticsWorker>(app).build().startWork().get()
        analytics.setEnableUpload(true)
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(server.await { received("for_worker").size == 1 })
    }

    @Test
    fun handlersCanBeAddedAndRemoved() {
        val seen = CopyOnWriteArrayList<Int>()
        val handler: (Int, String) -> Unit = { code, _ -> seen += code }
        analytics.addEventHandler(handler)
        // Each setEnableUpload call reports ENABLE_UPLOAD, so only the call made while the handler
        // was registered is seen.
        analytics.setEnableUpload(true)
        analytics.removeEventHandler(handler)
        analytics.setEnableUpload(true)
        assertEquals(listOf(AnalyticsCode.ENABLE_UPLOAD.code), seen)
    }

    @Test
    fun auditSnapshotAndZippedLogs() {
        analytics
        // The audit is a JSON snapshot of the library state; total must be above zero by this
        // point.
        val audit = JSONObject(analytics.snapshotAnalyticsAudit())
        assertTrue(audit.getBoolean("initialized"))
        assertTrue(audit.getBoolean("engineInitialized"))
        assertTrue(audit.getInt("total") > 0)

        // the log files of this test's Application (each test has its own folders)
        val current = ApplicationProvider.getApplicationContext<Application>()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Planting PersistentTree makes Timber write log files for the current Application; the
        // zip must hold an entry whose name starts with main.log.
        Timber.plant(PersistentTree(current))
        analytics.setScreen("logs")
        val zip = analytics.zipLogs(current)!!
        ZipFile(zip).use { file -> assertTrue(file.entries().toList().any { it.name.startsWith("main.log") }) }
    }
}
