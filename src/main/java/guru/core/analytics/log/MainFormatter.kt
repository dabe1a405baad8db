package guru.core.analytics.log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * @suppress
 * One line per entry in main.log: time, level and message.
 */
internal class MainFormatter : Formatter() {
    /**
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun format(record: LogRecord?): String {
        // A null record yields an empty string, so it writes nothing to the file.
        record ?: return ""
        return "${dateFormat.format(Date(record.millis))} ${record.level.name} ${formatMessage(record)}\n"
    }
}
