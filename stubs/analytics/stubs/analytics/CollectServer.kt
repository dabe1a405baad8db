/*
 * STAND-IN: the analytics collection server, which can't be had here. A small HTTP server on
 * loopback that takes POST <base>/event with a gzip JSON body, as DefaultGuruRepository sends it,
 * keeps and prints the events it received and answers 200 with a Date header. failNext makes the
 * next uploads fail with 503, so the retry path can be shown.
 */
package stubs.analytics

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream

class CollectServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The events of each accepted upload, in arrival order. */
    val uploads = CopyOnWriteArrayList<List<JsonObject>>()

    /** Every event received, in arrival order. */
    val events: List<JsonObject> get() = uploads.flatten()

    /** The deviceInfo of the last accepted upload. */
    @Volatile
    var deviceInfo: JsonObject? = null

    /** Uploads still to refuse with 503. */
    val failNext = AtomicInteger()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val status = when {
                exchange.requestMethod != "POST" || !path.endsWith("/event") -> 404
                failNext.getAndUpdate { if (it > 0) it - 1 else 0 } > 0 -> 503
                else -> {
                    val body = exchange.requestBody.readBytes()
                    val gzip = exchange.requestHeaders.getFirst("Content-Encoding") == "gzip"
                    val json = String(if (gzip) GZIPInputStream(body.inputStream()).readBytes() else body)
                    val payload = JsonParser.parseString(json).asJsonObject
                    val received = payload.getAsJsonArray("events").map { it.asJsonObject }
                    deviceInfo = payload.getAsJsonObject("deviceInfo")
                    uploads.add(received)
                    println("[collect] POST $path: ${received.size} events ${received.map { it.get("event").asString }}")
                    200
                }
            }
            exchange.responseHeaders.add("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    /** Names of the events received so far. */
    fun eventNames(): List<String> = events.map { it.get("event").asString }

    /** Waits until [condition] holds, up to [timeoutMillis]; returns whether it did. */
    fun await(timeoutMillis: Long = 15_000, condition: CollectServer.() -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    override fun close() = server.stop(0)
}
