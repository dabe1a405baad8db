/*
 * Checks the analytics library's parts one at a time without building the whole library. It covers
 * how EventInfoStore turns an EventItem into a stored entity, how the Room event DAO picks, marks
 * and expires rows, and how CustomDns falls back across resolvers. It also covers how the device
 * type follows screen size, and that Cronet stays off when its provider does not install. The DNS
 * test swaps a private ServiceLocator field by reflection and registers an EventHandler, undoing
 * both in finally, since both are process-wide singletons.
 */
package guru.core.analytics

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.api.cronet.CronetHelper
import guru.core.analytics.data.api.dns.Answer
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.dns.IpResponse
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AnalyticsRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun deriveEventTypesParamsAndCapturesTheContext() {
        // The screen set here must win over the screen_name passed in params below.
        EventInfoStore.setScreen("menu")
        // A blank itemCategory is dropped. Ints and longs both go under "i", floats and doubles
        // under "d", and everything else, booleans included, under "s" as text. 9_000_000_000 is
        // beyond Int range, so it checks longs are not narrowed.
        val entity = EventInfoStore.deriveEvent(
            EventItem("typed", itemCategory = " ", itemName = "sword", value = 2.5f,
                params = mapOf("count" to 7, "big" to 9_000_000_000L, "ratio" to 0.5, "flag" to true, "screen_name" to "mine")),
            devPriority = 0, ahead = 60_000
        )
        val param = JSONObject(entity.json).getJSONObject("param")
        assertEquals("""{"s":"sword"}""", param.getJSONObject("item_name").toString())
        assertTrue(!param.has("item_category"))
        assertEquals(2.5, param.getJSONObject("value").getDouble("d"), 0.0)
        assertEquals(7, param.getJSONObject("count").getInt("i"))
        assertEquals(9_000_000_000L, param.getJSONObject("big").getLong("i"))
        assertEquals(0.5, param.getJSONObject("ratio").getDouble("d"), 0.0)
        assertEquals("true", param.getJSONObject("flag").getString("s"))
        assertEquals("menu", param.getJSONObject("screen_name").getString("s"))
        // ahead moves the timestamp back, so with 60_000 the event is dated at least a minute
        // before now; the JSON timestamp and the entity's at hold the same value.
        assertEquals(JSONObject(entity.json).getLong("timestamp"), entity.at)
        assertTrue(System.currentTimeMillis() - entity.at >= 60_000)
        // devPriority 0 becomes the priority, status starts at 0, and the session is the current
        // EventInfoStore.SESSION.
        assertEquals(listOf(0, 0, EventInfoStore.SESSION), listOf(entity.priority, entity.status, entity.session))
    }

    @Test
    fun daoLoadsByPriorityMarksAndExpires() {
        val db = Room.inMemoryDatabaseBuilder(app, GuruAnalyticsDatabase::class.java).build()
        val dao = db.eventDao()
        // Room rejects queries on the main thread, which is the test thread under Robolectric, so
        // the DAO work runs on one background thread and get() rethrows any assertion failure from
        // it.
        Executors.newSingleThreadExecutor().submit {
            val old = EventInfoStore.deriveEvent(EventItem("old"), ahead = 10_000)
            val urgent = EventInfoStore.deriveEvent(EventItem("urgent"), devPriority = 0)
            val normal = EventInfoStore.deriveEvent(EventItem("normal"))
            val otherSession = EventInfoStore.deriveEvent(EventItem("other")).copy(session = "earlier", status = 1)
            dao.addEvents(listOf(normal, old, urgent, otherSession))

            // urgent comes first for its priority 0, then old as the earliest of the rest;
            // otherSession is skipped because its status is already 1.
            assertEquals(listOf("urgent", "old"), dao.loadAndMarkUploadEvents(2).map { it.event })
            // getAllEvents lists only rows in the default status, so the two rows just marked and
            // otherSession are left out.
            assertEquals(listOf("normal"), dao.getAllEvents().map { it.event })
            // Resetting old puts it back in the list, ahead of normal by its earlier time.
            dao.updateEventDefault(listOf(old))
            assertEquals(listOf("old", "normal"), dao.getAllEvents().map { it.event })

            // older than the cut: deleted; left uploading by an earlier session: back to default
            assertEquals(1 to 1, dao.deleteExpiredEvents(old.at + 1))
            // urgent is still marked by the current session, so it is neither deleted nor reset
            // and stays out of the list.
            assertEquals(listOf("normal", "other"), dao.getAllEvents().map { it.event })
        }.get()
        db.close()
    }

    @Test
    fun dnsFallsBackFromSystemToDnsOverHttpsToTheGivenAndCachedAddresses() {
        // Collects the codes EventHandler reports, in a list that can be appended to from any
        // thread.
        val errors = CopyOnWriteArrayList<Int>()
        val handler: (Int, String) -> Unit = { code, _ -> errors += code }
        EventHandler.INSTANCE.addEventHandler(handler)
        val answers = mutableMapOf<String, IpResponse>()
        // googleDnsApi is private, so reflection swaps in a fake. It answers from the answers map,
        // throws SocketTimeoutException for slow.invalid and UnknownHostException for anything
        // else.
        val dohField = ServiceLocator::class.java.getDeclaredField("googleDnsApi").apply { isAccessible = true }
        dohField.set(ServiceLocator, object : GoogleDnsApi {
            override suspend fun ip(name: String) = answers[name]
                ?: throw if (name == "slow.invalid") SocketTimeoutException("timeout") else UnknownHostException("no answer for $name")
        })
        try {
            val dns = CustomDns(app, listOf("127.0.0.9"))
            assertTrue(dns.lookup("localhost").first().isLoopbackAddress)

            // A CNAME record (type 5) followed by an A record (type 1): only the address comes
            // back, and it is cached in PreferencesManager.
            answers["doh.invalid"] = IpResponse(listOf(Answer(type = 5, data = "alias.invalid"), Answer(type = 1, data = "10.1.2.3")))
            assertEquals(listOf("10.1.2.3"), dns.lookup("doh.invalid").map { it.hostAddress })
            assertTrue(PreferencesManager.getInstance(app).hostAddressJson!!.contains("10.1.2.3"))

            answers.clear()
            // With the fake now answering nothing, a new CustomDns returns the given address first
            // and then the cached one.
            assertEquals(listOf("127.0.0.9", "10.1.2.3"), CustomDns(app, listOf("127.0.0.9")).lookup("doh.invalid").map { it.hostAddress })
            // A timeout leaves only the given address, since nothing was cached for this host.
            assertEquals(listOf("127.0.0.9"), dns.lookup("slow.invalid").map { it.hostAddress })
            // With no given addresses and nothing cached the lookup throws, and ERROR_DNS has been
            // reported by then.
            assertThrows(UnknownHostException::class.java) { CustomDns(app).lookup("nothing.invalid") }
            assertTrue(errors.contains(AnalyticsCode.ERROR_DNS.code))
        } finally {
            dohField.set(ServiceLocator, null)
            EventHandler.INSTANCE.removeEventHandler(handler)
        }
    }

    @Test
    fun deviceTypeFollowsTheShorterScreenSide() {
        // 640x360 dp has a shorter side of 360 and is mobile; 800x1280 has 800 and is a tablet.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp")
        assertEquals("mobile", AndroidUtils.getDeviceType(app))
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp")
        assertEquals("tablet", AndroidUtils.getDeviceType(app))
    }

    @Test
    fun cronetIsUsedOnlyWhenItsProviderInstalls() {
        var installed: Boolean? = null
        // The callback reports whether the provider installed. The loop idles the main looper in
        // 100 ms steps for up to 5 seconds, since the result is delivered through it.
        CronetHelper.init(app, true) { installed = it }
        val end = System.currentTimeMillis() + 5000
        while (installed == null && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Under Robolectric the provider is expected not to install, so no interceptor is set.
        assertEquals(false, installed)
        assertNull(CronetHelper.cronetInterceptor)
    }
}
