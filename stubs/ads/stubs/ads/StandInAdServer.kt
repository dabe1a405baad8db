// STAND-IN: the ad network's servers (SDK init API, init tracking, event and billing endpoints,
// ad asset hosting), which can't be had. A plain JDK HTTP server on loopback that answers init
// with the SDKInitResponse built from what it is started with, serves small PNG images for native
// ads and answers every other request with 200, recording each request so a run can show them.
package stubs.ads

import com.moloco.sdk.Init
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * Paths: `/sdkapi/init` answers the init response (other `/sdkapi/` paths 404); `/asset/<name>.png`
 * a small solid PNG; anything else 200 with no body. [hits] holds "path?query" of every request.
 */
class StandInAdServer(
    private val adUnits: List<Init.SDKInitResponse.AdUnit>,
    private val region: Init.SDKInitResponse.Region,
    private val verifyBannerVisible: Boolean,
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val _hits = CopyOnWriteArrayList<String>()

    val hits: List<String> get() = _hits.toList()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /**
     * The URL the SDK's init endpoint setting takes.
     */
    val initEndpoint: String get() = url("/sdkapi")

    /**
     * The URL the SDK's init tracking endpoint setting takes.
     */
    val initTrackingEndpoint: String get() = url("/noti-{{region}}/adsdk/init")

    fun url(path: String): String = baseUrl + path

    fun start(): StandInAdServer {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    /**
     * Waits until a request whose path starts with [pathPrefix] has come; returns all such hits.
     */
    fun awaitHits(pathPrefix: String, count: Int = 1, timeoutMillis: Long = 5_000): List<String> {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (true) {
            val matching = hits.filter { it.startsWith(pathPrefix) }
            if (matching.size >= count || System.currentTimeMillis() > deadline) return matching
            Thread.sleep(20)
        }
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        _hits += uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
        val path = uri.path
        when {
            path == "/sdkapi/init" -> respond(exchange, 200, initResponse().toByteArray(), "application/x-protobuf")
            path.startsWith("/sdkapi/") -> respond(exchange, 404, ByteArray(0), "text/plain")
            path.startsWith("/asset/") && path.endsWith(".png") -> respond(exchange, 200, png(path.hashCode()), "image/png")
            else -> respond(exchange, 200, ByteArray(0), "text/plain")
        }
    }

    private fun initResponse(): Init.SDKInitResponse = Init.SDKInitResponse.newBuilder()
        .addAllAdUnits(adUnits)
        .setRegion(region)
        .setVerifyBannerVisible(verifyBannerVisible)
        .build()

    private fun respond(exchange: HttpExchange, code: Int, body: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    /**
     * A 16x16 PNG of one colour taken from [seed], so different images look different.
     */
    private fun png(seed: Int): ByteArray {
        val size = 16
        val rgb = byteArrayOf((seed shr 16).toByte(), (seed shr 8).toByte(), seed.toByte())
        val raw = ByteArray(size * (1 + size * 3)).also { pixels ->
            for (row in 0 until size) for (column in 0 until size) {
                rgb.copyInto(pixels, row * (1 + size * 3) + 1 + column * 3)
            }
        }
        val deflater = Deflater().apply { setInput(raw); finish() }
        val compressed = ByteArray(raw.size + 64).let { it.copyOf(deflater.deflate(it)) }
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            data.writeInt(body.size)
            val typed = type.toByteArray() + body
            data.write(typed)
            data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
        chunk("IDAT", compressed)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
