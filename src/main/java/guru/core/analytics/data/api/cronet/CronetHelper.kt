/*
 * Installs the Play Services Cronet provider asynchronously and, on success, builds a
 * Cronet-backed OkHttp interceptor. That interceptor is published through a volatile field that
 * the interceptor class reads on every request. Until the success listener runs, the field stays
 * null and requests use plain OkHttp.
 */
package guru.core.analytics.data.api.cronet

import android.content.Context
import com.google.android.gms.net.CronetProviderInstaller
import com.google.net.cronet.okhttptransport.CronetInterceptor
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import org.chromium.net.CronetEngine

internal object CronetHelper {
  @Volatile
  private var _cronetInterceptor: CronetInterceptor? = null
  val cronetInterceptor: CronetInterceptor? get() = _cronetInterceptor

  fun init(context: Context, isEnable: Boolean?, callback: ((Boolean) -> Unit)? = null) {
    // A null or false flag clears any interceptor built earlier, and no callback fires in that
    // branch.
    if (isEnable == true) {
      try {
        CronetProviderInstaller
          .installProvider(context)
          .addOnSuccessListener {
            val cronetEngine = CronetEngine.Builder(context).build()
            _cronetInterceptor = CronetInterceptor.newBuilder(cronetEngine).build()
            callback?.invoke(true)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_SUCCESS)
          }
          .addOnFailureListener { e ->
            _cronetInterceptor = null
            callback?.invoke(false)
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_FAIL, e.message)
          }
      } catch (e: Exception) {
        // Only exceptions thrown while starting the install land here. Asynchronous failures go to
        // the failure listener instead.
        callback?.invoke(false)
        EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.CRONET_INIT_EXCEPTION, e.message)
      }
    } else {
      _cronetInterceptor = null
    }
  }
}
