/*
 * Tests SDK initialization over HTTP. InitApiImpl gathers device, app and user info and calls an
 * init endpoint with OkHttp, and InitServiceImpl runs it and keeps the last successful response.
 * InitTrackingApiImpl reports each outcome to a region-templated URL through an HttpRequestClient.
 * Failures run against real local servers: a StandInAdServer answering 404, a JDK HttpServer
 * returning a non-response body, one answering late, and a closed port. The tracking client
 * records URLs and throws for any URL containing "throw", so tests check both what was reported
 * and that a failing client does not escape.
 */
package com.moloco.sdk.internal.services.init

import com.moloco.sdk.Init.SDKInitResponse
import com.moloco.sdk.internal.Error
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.VoidResult
import com.moloco.sdk.internal.services.AndroidDeviceInfoService
import com.moloco.sdk.internal.services.AppInfoServiceImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.HttpRequestClient
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ads.StandInAdServer
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class InitTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Filled in call order by trackingClient; the tests compare whole lists, so order matters.
     */
    private val tracked = mutableListOf<String>()
    private val trackingClient = object : HttpRequestClient {
        override fun send(url: String) {
            // Lets a test make the client fail through the URL alone.
            if (url.contains("throw")) throw IllegalStateException("client down")
            tracked += url
        }
    }

    /**
     * Each call builds a new InitApiImpl with its own OkHttpClient; the 2-second default timeout
     * stays above the slow server's delay unless a test lowers it.
     */
    private fun initApi(endpoint: String, timeoutMillis: Long = 2_000) = InitApiImpl(
        AndroidDeviceInfoService(context),
        AppInfoServiceImpl(context),
        object : UserTrackerService {
            override suspend fun userIdentifier() = "user-1"
        },
        "1.0",
        endpoint,
        timeoutMillis,
        OkHttpClient(),
    )

    /**
     * A server whose /init answers with [body] after [delayMillis].
     */
    private fun server(body: ByteArray, delayMillis: Long = 0): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") {
                // The sleep runs before the headers are sent, so the client gets no response at
                // all until it ends.
                Thread.sleep(delayMillis)
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.write(body)
                it.close()
            }
            start()
        }

    /**
     * Casts straight to Failure, so a Success makes the test fail with a ClassCastException rather
     * than an assertion message.
     */
    private fun failureCode(result: Result<SDKInitResponse, Error>) = (result as Result.Failure).value.failureCode

    @Test
    fun `an HTTP error, a bad body, a timeout and no server come back as failures, and init tracking hears the code`() {
        val standIn = StandInAdServer(emptyList(), SDKInitResponse.Region.US, false).start()
        val badBody = server("not an init response".toByteArray())
        // A 1.5 s delay against the 300 ms timeout used below makes the timeout path certain.
        val slow = server(ByteArray(0), delayMillis = 1_500)
        try {
            val service = InitServiceImpl(initApi(standIn.url("/sdkapi/v0")), InitTrackingApiImpl("http://t/{{region}}", "app", trackingClient))
            // For an HTTP error the failure value is this message text, while the tracking URL
            // carries only the bare code as err_code.
            assertEquals("Init request failed with HTTP 404", (runBlocking { service.performInit("key") } as Result.Failure).value)
            // A failed init leaves no response behind.
            assertNull(service.lastInitResponse)
            // The failure is reported once, to the us endpoint, with status=false and the HTTP
            // code.
            assertEquals(listOf("http://t/us?package_name=app&status=false&err_code=404"), tracked)

            runBlocking {
                assertEquals(InitApiImpl.BAD_RESPONSE, failureCode(initApi("http://127.0.0.1:${badBody.address.port}")("key")))
                assertEquals(InitApiImpl.TIMEOUT, failureCode(initApi("http://127.0.0.1:${slow.address.port}", timeoutMillis = 300)("key")))
                assertEquals(InitApiImpl.NETWORK_ERROR, failureCode(initApi("http://127.0.0.1:1")("key")))
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave servers running; stop(0)
            // returns without waiting for open exchanges.
            standIn.stop()
            badBody.stop(0)
            slow.stop(0)
        }
    }

    @Test
    fun `init tracking goes to the region's endpoint, skips regions without one and never throws`() {
        val api = InitTrackingApiImpl("http://noti-{{region}}.test/init", "com.example", trackingClient)
        // EU goes to the eu host, INDIA to asia, UNKNOWN_REGION produces no request, and a call
        // without a region goes to us. err_code appears only for the Failure, whose value 7 is
        // copied into it.
        api(Result.Success(VoidResult), SDKInitResponse.Region.EU)
        api(Result.Failure(7), SDKInitResponse.Region.INDIA)
        api(Result.Success(VoidResult), SDKInitResponse.Region.UNKNOWN_REGION)
        api(Result.Success(VoidResult))
        // The client throws for this URL; the call must still return normally and add nothing to
        // tracked.
        InitTrackingApiImpl("http://throw/{{region}}", "com.example", trackingClient)(Result.Success(VoidResult))

        assertEquals(
            listOf(
                "http://noti-eu.test/init?package_name=com.example&status=true",
                "http://noti-asia.test/init?package_name=com.example&status=false&err_code=7",
                "http://noti-us.test/init?package_name=com.example&status=true",
            ),
            tracked,
        )
    }
}
