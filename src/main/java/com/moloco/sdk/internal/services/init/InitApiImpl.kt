/*
 * Performs the SDK init call over OkHttp and turns every outcome into a Result. invoke builds the
 * query URL, which itself suspends on the device, app and user services. It then bridges OkHttp's
 * asynchronous enqueue to a coroutine through the await extension and parses a successful body as
 * the protobuf response. The timeout covers URL building as well as the call. Timeouts, unreadable
 * bodies and IO failures each map to their own companion code, while a reply that is not a success
 * carries its HTTP status.
 */
package com.moloco.sdk.internal.services.init

import com.google.protobuf.InvalidProtocolBufferException
import com.moloco.sdk.Init
import com.moloco.sdk.internal.Error
import com.moloco.sdk.internal.Result
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Asks the SDK server at [endpoint]/init for the app's settings: the app key with the device, app
 * and user data go in the query, an SDKInitResponse comes back. Everything, request included,
 * must be done within [timeoutMillis].
 */
internal class InitApiImpl(
    private val deviceInfoService: DeviceInfoService,
    private val appInfoService: AppInfoService,
    private val userTrackerService: UserTrackerService,
    private val sdkVersion: String,
    private val endpoint: String,
    private val timeoutMillis: Long,
    private val httpClient: OkHttpClient,
) : InitApi {
    override suspend fun invoke(appKey: String): Result<Init.SDKInitResponse, Error> = try {
        withTimeout(timeoutMillis) {
            val response = httpClient.newCall(Request.Builder().url(initUrl(appKey)).build()).await()
            // use closes the response and its body on every branch, including when parsing throws.
            response.use {
                if (it.isSuccessful) {
                    // A success reply's body is read fully into memory before it is parsed.
                    Result.Success(Init.SDKInitResponse.parseFrom(it.body!!.bytes()))
                } else {
                    // A 503 reply, for example, becomes a Failure with code 503, which does not
                    // overlap the companion codes 1 to 3.
                    Result.Failure(Error("Init request failed with HTTP ${it.code}", it.code))
                }
            }
        }
    } catch (e: TimeoutCancellationException) {
        // Only withTimeout's own TimeoutCancellationException lands here; cancellation from
        // outside is a different exception and still propagates.
        Result.Failure(Error("Init request timed out after $timeoutMillis ms", TIMEOUT))
    } catch (e: InvalidProtocolBufferException) {
        // InvalidProtocolBufferException is a subclass of IOException, so its catch must stay
        // above the IOException one, or unreadable bodies would be reported as NETWORK_ERROR.
        Result.Failure(Error("Init response is not an SDKInitResponse: ${e.message}", BAD_RESPONSE))
    } catch (e: IOException) {
        Result.Failure(Error("Init request failed: $e", NETWORK_ERROR))
    }

    /**
     * This runs inside the timeout, so slow device, app or user-id lookups count against it.
     * toHttpUrl throws IllegalArgumentException when endpoint plus /init is not an http or https
     * URL.
     */
    private suspend fun initUrl(appKey: String): String {
        val device = deviceInfoService()
        val app = appInfoService()
        return "$endpoint/init".toHttpUrl().newBuilder()
            .addQueryParameter("app_key", appKey)
            .addQueryParameter("sdk_version", sdkVersion)
            .addQueryParameter("os", device.os)
            .addQueryParameter("os_version", device.osVersion)
            .addQueryParameter("make", device.manufacturer)
            .addQueryParameter("model", device.model)
            .addQueryParameter("is_tablet", device.isTablet.toString())
            .addQueryParameter("language", device.language)
            .addQueryParameter("app_bundle", app.packageName)
            .addQueryParameter("app_version", app.version)
            .addQueryParameter("user_id", userTrackerService.userIdentifier())
            .build().toString()
    }

    /**
     * When the waiting coroutine is cancelled, for example on timeout, the OkHttp call is
     * cancelled too. A later resume of the already cancelled continuation is ignored.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resume(response)
            }
        })
    }

    companion object {
        // Failure codes other than HTTP statuses, as reported by init tracking.
        const val TIMEOUT = 1
        const val NETWORK_ERROR = 2
        const val BAD_RESPONSE = 3
    }
}
