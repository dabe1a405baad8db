/*
 * Measures foreground time: it adds up elapsed milliseconds, saves the running total to shared
 * preferences, and logs an "fg" event when the total passes 40 seconds. The first start loads the
 * saved total and reports it at once. After that, a ticker adds the elapsed time every 5 seconds.
 * stop cancels the ticker and adds the final slice of time. All adding goes through one
 * synchronized method.
 */
package guru.core.analytics.impl

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.GuruAnalyticsAudit
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class FgHelper(context: Context) {

  private val preferencesManager: PreferencesManager by lazy {
    PreferencesManager.getInstance(context)
  }
  private val preferenceEditor: SharedPreferences.Editor by lazy {
    preferencesManager.sharedPreferencesDirectly.edit()
  }

  @Volatile
  private var currentDuration: Long = 0L

  @Volatile
  private var latestRecordAt: Long = SystemClock.elapsedRealtime()
  private var disposable: Disposable? = null
  private val initialized = AtomicBoolean(false)

  /**
   * Sends the same duration to the analytics log and to the event handlers. Zero or negative
   * durations send nothing.
   */
  private fun logFgEvent(fgEventDuration: Long) {
    if (fgEventDuration <= 0) {
      return
    }

    val params = mutableMapOf<String, Any>()
    params["duration"] = fgEventDuration
    GuruAnalytics.INSTANCE.logEvent("fg", param = params)
    val bundle = mapOf("duration" to fgEventDuration)
    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, bundle)
  }

  /**
   * Adds the time since the last record to the total. For example, a saved 38000 plus a 5000 tick
   * gives 43000, which is above 40000, so 43000 is reported and the total restarts at 0. A forced
   * call reports at least 1 ms.
   */
  @Synchronized
  private fun refresh(force: Boolean = false): Long {
    val now = SystemClock.elapsedRealtime()
    val duration = now - latestRecordAt
    var total = currentDuration + duration
    latestRecordAt = now
    if (force || total > FG_REPORT_INTERVAL_MILLIS) {
      logFgEvent(total.coerceAtLeast(1L))
      total = 0L
    }
    currentDuration = total
    // commit writes at once, so the saved total matches each tick.
    preferenceEditor.putLong("total_duration_fg_event", currentDuration)
      .commit()
    return currentDuration
  }

  internal fun ensureInitialized() {
    // compareAndSet makes the load-and-report step run only once per instance.
    if (initialized.compareAndSet(false, true)) {
      currentDuration = preferencesManager.getTotalDurationFgEvent()
      refresh(true)
    }
  }

  fun start() {
    ensureInitialized()
    // Resetting the timestamp leaves out the time between stop and start.
    latestRecordAt = SystemClock.elapsedRealtime()
    // Disposing any earlier ticker keeps only one running.
    disposable?.dispose()
    disposable = Flowable.interval(0L, FG_RECORD_INTERVAL_SECOND, TimeUnit.SECONDS)
      .observeOn(scheduler)
      .subscribe({
        //保存fg时长到sp
        refresh()
      }) { t ->
        Timber.tag("FgHelper")
          .e(t)
      }
    GuruAnalyticsAudit.fgHelperInitialized = true
  }

  fun stop() {
    disposable?.dispose()
    // Adds the last partial slice of time, which is reported only if the total passes the
    // threshold.
    refresh()
  }

  companion object {
    // 每5s存本地1次，累计超过40s上报一次
    private const val FG_RECORD_INTERVAL_SECOND: Long = 5
    private const val FG_REPORT_INTERVAL_MILLIS: Long = 40 * 1000L
    /**
     * A single-thread executor runs the ticks one after another.
     */
    private val scheduler: Scheduler =
      Schedulers.from(Executors.newSingleThreadExecutor())
  }
}
