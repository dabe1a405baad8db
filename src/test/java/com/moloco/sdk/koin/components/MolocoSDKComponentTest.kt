/*
 * Builds the whole dependency graph through MolocoSDKComponent, with its init and init-tracking
 * endpoints pointed, through system properties, at a local StandInAdServer. The server is set up
 * with one banner ad unit in the EU region. The single test runs init, checks the request the
 * server saw and the region report, then asks the component's ad factory for a banner. The server
 * is stopped in finally.
 */
package com.moloco.sdk.koin.components

import androidx.activity.ComponentActivity
import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.adUnit
import com.moloco.sdk.internal.Result
import com.moloco.sdk.koin.modules.INIT_ENDPOINT_PROPERTY
import com.moloco.sdk.koin.modules.INIT_TRACKING_ENDPOINT_PROPERTY
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ads.StandInAdServer

@RunWith(RobolectricTestRunner::class)
class MolocoSDKComponentTest {
    @Test
    fun `the wired component inits against the server, reports it to the region and builds ads for its ad units`() {
        val server = StandInAdServer(listOf(adUnit("banner_1", SDKInitResponse.AdUnit.InventoryType.BANNER)), SDKInitResponse.Region.EU, true).start()
        System.setProperty(INIT_ENDPOINT_PROPERTY, server.initEndpoint)
        System.setProperty(INIT_TRACKING_ENDPOINT_PROPERTY, server.initTrackingEndpoint)
        try {
            val component = MolocoSDKComponent(RuntimeEnvironment.getApplication())
            with(component) {
                // Reading each member fails the test right here if any of them cannot be provided.
                listOf(appInfoService, deviceInfoService, audioService, userTrackerService, initTrackingApi, initService,
                    userEventConfigService, customUserEventBuilderService, appLifecycleTrackerService).forEach { assertNotNull(it) }
            }

            val result = runBlocking { component.initService.performInit("app-key-1") }

            val response = (result as Result.Success).value
            assertEquals(listOf("banner_1"), response.adUnitsList.map { it.id })
            assertTrue(response.verifyBannerVisible)
            // The service keeps the very response object it returned.
            assertSame(response, component.initService.lastInitResponse)
            val request = server.hits.single { it.startsWith("/sdkapi/init") }
            // user_id= only checks that the parameter is present; its value comes from the real
            // user tracker and is not fixed.
            listOf("app_key=app-key-1", "os=android", "app_bundle=com.moloco.sdk", "user_id=").forEach { assertTrue(request, request.contains(it)) }
            // awaitHits waits for the asynchronous tracking call; the path carries eu, the region
            // the server was started with.
            assertEquals(listOf("/noti-eu/adsdk/init?package_name=com.moloco.sdk&status=true"), server.awaitHits("/noti-"))

            // Creating a banner takes a real Activity; setup() drives it through create, start and
            // resume.
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            assertNotNull(component.adFactory(response).createBanner(activity, component.appLifecycleTrackerService, "banner_1"))
        } finally {
            server.stop()
        }
    }
}
