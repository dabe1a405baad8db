package examples

import android.app.Application
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.handler.AnalyticsCode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.analytics.CollectServer

/**
 * The analytics library's start: plays the host app under Robolectric. It builds GuruAnalytics
 * against the stand-in collect server (a host name that doesn't resolve here, reached through the
 * given loopback address), sets ids, screen and user properties, logs events and prints what the
 * server received, the statistics and the audit snapshot.
 * Run: mvn -B -q test -Dtest=AnalyticsExample
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {
    /**
     * use closes the server when run returns, whether it succeeds or throws.
     */
    @Test
    fun run() = CollectServer().use { server ->
        val app = ApplicationProvider.getApplicationContext<Application>()
        // the process start: the manifest's startup provider starts WorkManager and the process lifecycle
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Maps the numeric codes of the handler callback back to enum values; an unknown code
        // prints as null.
        val codes = AnalyticsCode.values().associateBy { it.code }
        // Batches of at most 5 events and an upload every 2 s; the .invalid host never resolves,
        // so uploads reach the server through 127.0.0.1.
        val analytics = GuruAnalytics.Builder(app)
            .setBatchLimit(5)
            .setUploadPeriodInSeconds(2)
            .setEventExpiredInDays(7)
            .setUploadEventBaseUrl("http://collect.invalid:${server.port}/")
            .setUploadIpAddress(listOf("127.0.0.1"))
            .setXAppId("example-app")
            .isInitPeriodicWork(true)
            .setEventHandlerCallback { code, message -> println("handler ${codes[code]} $message") }
            .build()

        analytics.setUid("user-42")
        analytics.setDeviceId("device-7")
        analytics.setAdId("ad-id-1")
        analytics.setScreen("home")
        analytics.setUserProperty("coin", "120")
        analytics.setUserProperty("b_level", "3")
        analytics.logEvent("level_start", itemCategory = "puzzle", itemName = "level_3", value = 3)
        analytics.logEvent("purchase", param = mapOf("sku" to "gems_100", "price" to 1.99))
        analytics.logEvent("level_end", param = mapOf("score" to 870, "won" to true))
        // The name is rejected with IllegalArgumentException; its message is printed and the run
        // goes on.
        try {
            analytics.logEvent("3bad-name")
        } catch (e: IllegalArgumentException) {
            println("rejected: ${e.message}")
        }
        // Runs the tasks queued on the main looper by the calls above.
        ShadowLooper.idleMainLooper()

        // first_open is logged by the library itself, not by this code.
        server.await { eventNames().containsAll(listOf("first_open", "level_start", "purchase", "level_end")) }
        // Waits until the library counts at least as many uploaded events as the server holds, so
        // the statistics below include them.
        server.await { analytics.getEventsStatics().eventCountUploaded >= server.events.size }
        println("server received ${server.events.size} events in ${server.uploads.size} uploads: ${server.eventNames()}")
        server.events.firstOrNull { it.get("event").asString == "purchase" }?.let { println("purchase as sent: $it") }
        println("deviceInfo as sent: ${server.deviceInfo}")
        println("user properties: ${analytics.peakUserProperties()}")
        println("statistics: ${analytics.getEventsStatics()}")
        println("periodic work: ${WorkManager.getInstance(app).getWorkInfosForUniqueWork("GuruAnalytics").get().map { it.state }}")
        println("audit: ${analytics.snapshotAnalyticsAudit()}")
    }
}
