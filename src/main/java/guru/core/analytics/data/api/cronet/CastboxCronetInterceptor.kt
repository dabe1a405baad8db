/*
 * Each OkHttp call goes through the Cronet interceptor once CronetHelper has built one. Until
 * then, the call goes down the normal chain.
 */
package guru.core.analytics.data.api.cronet

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import okhttp3.Interceptor
import okhttp3.Response

class CastboxCronetInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val cronetInterceptor = CronetHelper.cronetInterceptor
        return if (cronetInterceptor != null) {
            try {
                cronetInterceptor.intercept(chain)
            } catch (e: Exception) {
                // A Cronet failure is reported and then rethrown, so the call fails rather than
                // retrying through plain OkHttp.
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CRONET_INTERCEPTOR, e.message)
                throw e
            }
        } else {
            chain.proceed(originalRequest)
        }
    }
}
