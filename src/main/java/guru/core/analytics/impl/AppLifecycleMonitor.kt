/*
 * Watches the whole app's process lifecycle, not a single activity. On start it begins foreground
 * tracking in FgHelper and tells EventHandler listeners LIFECYCLE_START. On pause it stops the
 * tracking and sends LIFECYCLE_PAUSE, while resume and stop are only logged. Nothing happens until
 * initialize is called.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import timber.log.Timber

class AppLifecycleMonitor(context: Context) {
    /**
     * Created on first use, which can be a lifecycle event delivered during initialize.
     */
    private val fgHelper: FgHelper by lazy {
        FgHelper(context)
    }

    private val eventObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                Timber.d("${TAG}_ON_START")
                fgHelper.start()
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
            }
            Lifecycle.Event.ON_RESUME -> {
                Timber.d("${TAG}_ON_RESUME")
            }
            Lifecycle.Event.ON_PAUSE -> {
                Timber.d("${TAG}_ON_PAUSE")
                fgHelper.stop()
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
            }
            Lifecycle.Event.ON_STOP -> {
                Timber.d("${TAG}_ON_STOP")
            }
            else -> {
            }
        }
    }

    fun initialize() {
        // addObserver replays events up to the current lifecycle state, so if the process has
        // already started, ON_START can reach fgHelper.start() before ensureInitialized on the
        // next line runs.
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
        fgHelper.ensureInitialized()
    }

    companion object {
        private const val TAG = "AppLifecycleMonitor"
    }
}
