/*
 * An OkHttp interceptor that, unless the level is NONE, logs one message per request and one per
 * response through AlternatingLogger, using the log type and tags set on its Builder. intercept
 * builds the request line and the response line, timing the call in milliseconds. log adds headers
 * at HEADERS and above, and text bodies only at BODY.
 */
package guru.core.analytics.data.api.logging

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer

/**
 * Logs each request under the request tag and its response under the response tag, at the
 * priority given to [Builder.log]; bodies are written only at [Level.BODY] and only when they are
 * text.
 */
internal class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // At NONE the request passes straight through, with no copying, timing or logging.
        if (builder.level == Level.NONE) return chain.proceed(request)
        // The request body is copied into a Buffer only at BODY; other levels skip the copy.
        val requestBody = if (builder.level == Level.BODY) request.body?.let { body -> Buffer().also { body.writeTo(it) } } else null
        log(builder.requestTag, "--> ${request.method} ${request.url}", request.headers, requestBody)
        val startNs = System.nanoTime()
        val response = chain.proceed(request)
        val tookMs = (System.nanoTime() - startNs) / 1_000_000
        // peekBody copies the response body without consuming it, so the caller still reads the
        // full body; Long.MAX_VALUE puts no cap on the copy.
        val responseBody = if (builder.level == Level.BODY) Buffer().write(response.peekBody(Long.MAX_VALUE).bytes()) else null
        log(builder.responseTag, "<-- ${response.code} ${response.message} ${response.request.url} (${tookMs}ms)", response.headers, responseBody)
        return response
    }

    private fun log(tag: String, line: String, headers: Headers, body: Buffer?) {
        val message = StringBuilder(line)
        // Level's declaration order makes this true for both HEADERS and BODY.
        if (builder.level >= Level.HEADERS) headers.forEach { (name, value) -> message.append("\n$name: $value") }
        if (builder.level == Level.BODY && body != null) {
            // A body that is not text is replaced by a size note, e.g. a 2048-byte image logs as
            // "(binary 2048-byte body omitted)".
            message.append('\n').append(if (body.isProbablyUtf8()) body.readUtf8() else "(binary ${body.size}-byte body omitted)")
        }
        AlternatingLogger.log(builder.type, tag, message.toString(), false)
    }

    class Builder {
        /**
         * Defaults: BASIC level, log type 0, and the tags Request and Response.
         */
        internal var level = Level.BASIC
        internal var type = 0
        internal var requestTag = "Request"
        internal var responseTag = "Response"

        fun setLevel(level: Level) = apply { this.level = level }

        fun log(type: Int) = apply { this.type = type }

        fun request(tag: String) = apply { requestTag = tag }

        fun response(tag: String) = apply { responseTag = tag }

        fun build(): Interceptor = LoggingInterceptor(this)
    }
}
