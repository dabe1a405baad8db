/*
 * Runs as a WorkManager job that sets up logging, the database and device info, and then asks
 * EventEngine to check the stored events. After that check succeeds, it uploads stored events
 * through EventEngine in batches of 500. Each run reports success to WorkManager, whether the work
 * succeeded or failed.
 */
package guru.core.analytics.impl

import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.log.PersistentTree
import io.reactivex.Single
import timber.log.Timber

class AnalyticsWorker(val context: Context, workerParams: WorkerParameters) :
    RxWorker(context.applicationContext, workerParams) {

    /**
     * Runs in a fresh process context, so logging (once per process), the database and device info
     * are set up before any event work.
     */
    override fun createWork(): Single<Result> {
        if (Timber.forest().none { it is PersistentTree }) Timber.plant(PersistentTree(context))
        GuruAnalyticsDatabase.initialize(context)
        DeviceInfoStore.setDeviceInfo(context)
        Timber.d("OnWork..")
        val eventEngine = EventEngine(context)
        return eventEngine.validateEvents()
            .doOnSuccess {
                // The pair from validateEvents holds the deleted count first and the reset count
                // second.
                Timber.d("validateEvents deleted:${it.first} reset:${it.second}")
            }
            .toFlowable()
            .flatMap {
                eventEngine.uploadEvents(500)
            }.map { true }
            .toList().map { Result.success() }.onErrorReturn { Result.success() }
    }

    companion object {
        internal const val WORKER_ID = "GuruAnalytics"
        internal const val WORKER_TAG = "Analytics"
    }
}
