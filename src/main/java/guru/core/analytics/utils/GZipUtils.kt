/*
 * GZip-compresses a string after trimming it, encoding it as UTF-8, and returns the bytes. Null or
 * blank input returns null without compressing.
 */
package guru.core.analytics.utils

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream

internal object GZipUtils {

    @Throws(IOException::class)
    fun compress(jsonString: String?): ByteArray? {
        jsonString ?: return null
        return if (!jsonString.isBlank()) {
            try {
                val out = ByteArrayOutputStream()
                val gzip = GZIPOutputStream(out)
                gzip.write(jsonString.trim().toByteArray(Charset.forName("UTF-8")))
                // Closing the gzip stream writes its trailer, so the buffer is read only after
                // close.
                gzip.close()
                out.toByteArray()
            } catch (e: IOException) {
                // The failure is reported to EventHandler as ERROR_ZIP and then rethrown, so
                // callers still receive the IOException.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_ZIP, e.message)
                throw e
            }
        } else {
            null
        }
    }
}
