package com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport

import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Sends a fire-and-forget GET request.
 */
public interface HttpRequestClient {
    public fun send(url: String)
}

/**
 * A request client that keeps trying a URL until the server answers, with a growing delay.
 */
public interface PersistentHttpRequest : HttpRequestClient

public fun PersistentHttpRequest(): PersistentHttpRequest = PersistentHttpRequestImpl()

private class PersistentHttpRequestImpl : PersistentHttpRequest {
    // SupervisorJob keeps one failed send from cancelling sends still running; Dispatchers.IO
    // suits the blocking execute().
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun send(url: String) {
        scope.launch {
            // The wait doubles after each failure: 1, 2, 4 and 8 s come before the fifth attempt,
            // about 15 s after the first.
            var delayMillis = 1_000L
            repeat(MAX_ATTEMPTS) { attempt ->
                val sent = try {
                    // A client error (4xx) will not get better by retrying.
                    HttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code < 500 }
                } catch (e: Exception) {
                    // Only exceptions are logged; a 5xx answer is retried without a log line.
                    MolocoLogger.warn(TAG, "Attempt ${attempt + 1} for $url failed: $e")
                    false
                }
                // A status below 500 ends the loop, so a 4xx counts as sent.
                if (sent) return@launch
                delay(delayMillis)
                delayMillis *= 2
            }
        }
    }

    companion object {
        private const val TAG = "PersistentHttpRequest"
        /**
         * Up to five requests per URL; after that the URL is dropped.
         */
        private const val MAX_ATTEMPTS = 5
    }
}
