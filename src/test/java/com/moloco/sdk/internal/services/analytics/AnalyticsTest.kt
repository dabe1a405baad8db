/*
 * Drives the background/foreground analytics path end to end. A LifecycleRegistry owned by the
 * test feeds AnalyticsApplicationLifecycleTrackerImpl, whose listener forwards to
 * AnalyticsServiceImpl. That service builds events with fixed app and user info and sends them
 * through a RecordingHttpRequest. The shared CustomUserEventConfigServiceImpl decides whether
 * anything is sent and to which URLs, so each test configures it before moving the lifecycle.
 * Requests go out asynchronously, hence the polling waits.
 */
package com.moloco.sdk.internal.services.analytics

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.moloco.sdk.RecordingHttpRequest
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTrackerImpl
import com.moloco.sdk.internal.services.AppInfo
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.SingleObserverBackgroundThenForegroundAnalyticsListener
import com.moloco.sdk.internal.services.events.CustomUserEventBuilderServiceImpl
import com.moloco.sdk.internal.services.events.CustomUserEventConfigServiceImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Records every URL the analytics service asks to send; the tests read its urls list.
     */
    private val requests = RecordingHttpRequest()
    private val config = CustomUserEventConfigServiceImpl()
    private val owner = object : LifecycleOwner {
        override val lifecycle = LifecycleRegistry(this)
    }

    /**
     * The wiring happens per test instance, so each test gets a new tracker observing a lifecycle
     * already in RESUMED, and its first state change is a move to the background.
     */
    init {
        val events = CustomUserEventBuilderServiceImpl(
            object : AppInfoService {
                override suspend fun invoke() = AppInfo("Example", "com.example", "2.0")
            },
            object : UserTrackerService {
                override suspend fun userIdentifier() = "user-1"
            },
            config,
        )
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        AnalyticsApplicationLifecycleTrackerImpl(
            owner.lifecycle,
            SingleObserverBackgroundThenForegroundAnalyticsListener(AnalyticsServiceImpl(requests, events, config)),
        )
    }

    /**
     * CREATED then RESUMED is one trip to the background and back, expected to produce one
     * app_background and one app_foreground request.
     */
    private fun backgroundAndBack() {
        owner.lifecycle.currentState = Lifecycle.State.CREATED
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
    }

    @Test
    fun `the app going to the background and back is reported to the configured URLs`() {
        config.configure(eventReportingEnabled = true, userTrackingEnabled = true, "http://events/fg", "http://events/bg")
        backgroundAndBack()
        waitUntil { requests.urls.size == 2 }

        // The two requests may arrive in either order, so the sort puts the bg URL first (false
        // sorts before true) before destructuring. Decoding undoes the URL-encoding of the ext
        // value so the JSON can be matched as text.
        val (background, foreground) = requests.urls.sortedBy { !it.startsWith("http://events/bg") }.map { URLDecoder.decode(it, "UTF-8") }
        assertTrue(background, background.startsWith("http://events/bg?ext={") && background.contains("\"event\":\"app_background\""))
        // The foreground event must carry a last_bg_ts field straight after its event name.
        assertTrue(foreground, foreground.startsWith("http://events/fg?ext={") && foreground.contains("\"event\":\"app_foreground\",\"last_bg_ts\":"))
        assertTrue(foreground, foreground.contains("\"app_bundle\":\"com.example\"") && foreground.contains("\"user_id\":\"user-1\""))
    }

    @Test
    fun `nothing is reported until reporting is enabled, and the user id only with user tracking`() {
        backgroundAndBack()
        // With nothing expected to be sent there is no condition to wait for, so a fixed pause
        // gives any stray asynchronous request time to show up.
        Thread.sleep(200)
        assertEquals(emptyList<String>(), requests.urls)

        config.configure(eventReportingEnabled = true, userTrackingEnabled = false, "http://events/fg", "http://events/bg")
        backgroundAndBack()
        waitUntil { requests.urls.size == 2 }
        // With user tracking off, neither request may contain a user_id key at all.
        assertTrue(requests.urls.none { it.contains("user_id") })
    }
}
