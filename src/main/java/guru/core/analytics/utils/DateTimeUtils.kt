/*
 * eventAt follows server time once initServerTime stores the server-minus-elapsed-realtime offset.
 * Until then, or if that offset is not positive, it uses the device clock.
 */
package guru.core.analytics.utils

import android.os.SystemClock
import java.util.Date

/**
 * @suppress
 */
internal object DateTimeUtils {

    /**
     * 86,400,000 ms.
     */
    const val DAYS_IN_MILLIS = 1000 * 60 * 60 * 24

    fun now() =
        Date(System.currentTimeMillis())

    private var timeDifference: Long = 0

    fun eventAt() = timeDifference
        .takeIf { it > 0 }
        ?.plus(SystemClock.elapsedRealtime())
        ?: System.currentTimeMillis()

    fun initServerTime(lastServiceTime: Long): Long {
        timeDifference = lastServiceTime - SystemClock.elapsedRealtime()
        return lastServiceTime
    }
}
