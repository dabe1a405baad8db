/*
 * Guesses whether a buffer holds UTF-8 text by decoding a short copy of its start without
 * consuming it.
 */
package guru.core.analytics.data.api.logging

import okio.Buffer
import java.io.EOFException

internal fun Buffer.isProbablyUtf8(): Boolean {
    try {
        val prefix = Buffer()
        val byteCount = size.coerceAtMost(64)
        copyTo(prefix, 0, byteCount)
        for (i in 0 until 16) {
            if (prefix.exhausted()) {
                break
            }
            val codePoint = prefix.readUtf8CodePoint()
            // Non-whitespace control characters count as binary; an empty buffer returns true.
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
        }
        return true
    } catch (_: EOFException) {
        return false
    }
}
