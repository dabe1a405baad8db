/*
 * Keeps whether the device is online in a BehaviorSubject and tells EventHandler listeners when
 * that value flips. bindConnectionStateChanged first seeds the subject from
 * AndroidUtils.isInternetAvailable and then registers this object for cellular and Wi-Fi networks.
 * onAvailable and onLost push a new value only when it differs from the current one, so repeated
 * callbacks send a single notice. Subscribers through getConnectStateFlowable receive the latest
 * value first.
 */
package guru.core.analytics.impl

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

object ConnectionStateMonitor : ConnectivityManager.NetworkCallback() {
    private const val TAG = "ConnectionStateMonitor"
    private var networkRequest: NetworkRequest? = null
    /**
     * Starts as false, so anything that subscribes before binding sees the device as offline.
     */
    private val connectStateSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    fun bindConnectionStateChanged(context: Context) {
        connectStateSubject.onNext(AndroidUtils.isInternetAvailable(context))
        if (networkRequest == null) {
            // Built on the first bind and reused on later ones. Listing both transports lets a
            // network with either one match.
            networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        }
        context.getSystemService(Context.CONNECTIVITY_SERVICE)
            ?.let { it as? ConnectivityManager }?.let {
                // The !! holds because networkRequest is assigned just above whenever it was null.
                it.registerNetworkCallback(networkRequest!!, this)
            }
    }

    fun getConnectStateFlowable(): Flowable<Boolean> {
        // With DROP, values a slow subscriber has not requested are discarded rather than
        // buffered.
        return connectStateSubject.toFlowable(BackpressureStrategy.DROP)
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Timber.d("${TAG}_onAvailable")
        if (connectStateSubject.value != true) {
            connectStateSubject.onNext(true)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_AVAILABLE)
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Timber.d("${TAG}_onLost")
        if (connectStateSubject.value != false) {
            connectStateSubject.onNext(false)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_LOST)
        }
    }

    fun unbindConnectionStateChanged(context: Context?) {
        context?.getSystemService(Context.CONNECTIVITY_SERVICE)
            ?.let {
                // If the service is not a ConnectivityManager, the whole function returns without
                // unregistering.
                val cm = (it as? ConnectivityManager) ?: return
                cm.unregisterNetworkCallback(this)
            }
    }
}
