/*
 * Renders each log record as its formatted message plus a newline, and returns an empty string for
 * a null record.
 */
package guru.core.analytics.log

import java.util.logging.Formatter
import java.util.logging.LogRecord

/**
 * @suppress
 */
internal class EventFormatter : Formatter() {
    override fun format(record: LogRecord?): String {
        record ?: return ""
        return "${formatMessage(record)}\n"
    }
}
