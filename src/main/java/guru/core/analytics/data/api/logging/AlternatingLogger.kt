/*
 * Sends messages to java.util.logging loggers keyed by tag, optionally with an alternating tag
 * prefix; the constructor always throws, so only the companion is used.
 */
package guru.core.analytics.data.api.logging

import android.util.Log
import java.util.logging.Level
import java.util.logging.Logger

internal open class AlternatingLogger protected constructor() {

    companion object {
        private val prefix = arrayOf<String>(". ", " .")
        private var index = 0

        private fun getFinalTag(originalTag: String, isLogHackEnable: Boolean): String {
            var tag = originalTag
            if (isLogHackEnable) {
                // index starts at 0, so successive calls give " .tag", ". tag", " .tag" and so on.
                index = index xor 1
                tag = prefix[index] + originalTag
            }
            return tag
        }

        fun log(level: Int, tag: String, message: String?, isLogHackEnable: Boolean) {
            val finalTag = getFinalTag(tag, isLogHackEnable)

            val logger = Logger.getLogger(if (isLogHackEnable) finalTag else tag)

            // Every level other than Log.INFO is logged as WARNING.
            if (level == Log.INFO) {
                logger.log(Level.INFO, message)
            } else {
                logger.log(Level.WARNING, message)
            }

        }
    }

    init {
        throw UnsupportedOperationException()
    }
}
