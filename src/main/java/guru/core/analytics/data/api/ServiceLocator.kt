/*
 * Builds and caches the networking objects for event upload: one GuruRepository wrapping a
 * Retrofit AnalyticsApi, plus a separate GoogleDnsApi client. Each Retrofit instance gets its own
 * OkHttpClient, whose interceptors add gzip and caller-set headers, fill in Cache-Control, log,
 * and run a Cronet interceptor. Analytics responses feed calibrationTime, which adjusts server
 * time from the Date header. uploadIpAddress is read only when a client is built, while header
 * params are read on every request.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import guru.core.analytics.data.api.cronet.CastboxCronetInterceptor
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.logging.Level
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.internal.platform.Platform
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ServiceLocator {
    /**
     * Handed to CustomDns when an analytics client is built, so a change affects only clients
     * created afterwards.
     */
    private var uploadIpAddress: List<String>? = null
    @Volatile
    private var guruRepository: GuruRepository? = null
    @Volatile
    private var googleDnsApi: GoogleDnsApi? = null
    /**
     * Concurrent because interceptors read it on OkHttp threads while addHeaderParam may write
     * from other threads.
     */
    private val headerParams = ConcurrentHashMap<String, String>()
    private var debug: Boolean = false
    /**
     * Smallest half round trip used so far; starting at Long.MAX_VALUE means the first response
     * always calibrates.
     */
    private var minResponseTime = Long.MAX_VALUE
    /**
     * Only a response faster than every earlier one recalibrates, so the estimate comes from the
     * shortest trip seen; a missing Date header returns early and leaves minResponseTime
     * unchanged.
     */
    private fun calibrationTime(responseTime: Long, headers: Headers?) {
        if (headers != null && responseTime < minResponseTime) {
            //calibration server time
            val serverTime = headers.getDate("Date")?.time ?: return
            // Adds the estimated one-way delay to the server stamp: serverTime 1000000 with
            // responseTime 150 passes 1000150 to initServerTime.
            val diff = serverTime + responseTime
            DateTimeUtils.initServerTime(diff)
            minResponseTime = responseTime
        }
    }


    private fun createAnalyticsApi(context: Context, baseUrl: String): AnalyticsApi {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(createOkHttpClient(context))
            .addConverterFactory(createJsonConvertFactory())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()

        return AnalyticsApi.Creator.newInstance(retrofit)
    }

    private fun createAnalyticsApiInterceptor(): Interceptor {
        // The gzip header matches the body DefaultGuruRepository compresses; every caller-set
        // header is also added before the call is timed.
        return Interceptor {
            val request = it.request()
            var millis = SystemClock.elapsedRealtime()
            val newBuilder = request.newBuilder()
                .addHeader("Content-Encoding", "gzip")
                .addHeader("x_event_type", "event")
            for (item in headerParams.entries) {
                newBuilder.addHeader(item.key, item.value)
            }
            val newRequest = newBuilder.build()
            try {
                val response = it.proceed(newRequest)
                // elapsedRealtime is unaffected by wall-clock changes; half the round trip, for
                // example 400 ms becoming 200, stands in for the one-way delay.
                millis = SystemClock.elapsedRealtime() - millis
                calibrationTime(millis / 2, response.headers)
                return@Interceptor response
            } catch (e: Exception) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_API, e.message)
                throw e
            }

        }
    }

    private fun createCacheControlInterceptor(context: Context): Interceptor {
        return Interceptor {
            try {
                val response = it.proceed(it.request())
                val cacheControl: String
                // A server-sent Cache-Control takes precedence, and the response passes through
                // unchanged.
                if (response.headers.names().contains("Cache-Control")) {
                    return@Interceptor response.newBuilder()
                        .build()
                }
                // Online, responses may be cached for 300 seconds; offline, stale entries up to
                // 4*7*86400 = 2,419,200 seconds (28 days) are accepted.
                cacheControl = if (AndroidUtils.isInternetAvailable(context)) {
                    "public, max-age=" + 300
                } else {
                    "public, only-if-cached, max-stale=" + 4 * 7 * 86400
                }
                return@Interceptor response.newBuilder()
                    .header("Cache-Control", cacheControl)
                    .build()

            } catch (e: Exception) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CACHE_CONTROL, e.message)
                throw e
            }
        }
    }

    private fun createCronetInterceptor(): Interceptor {
        return CastboxCronetInterceptor()
    }

    /**
     * Skips the analytics interceptor and CustomDns, so DNS requests carry no event headers and
     * never calibrate server time.
     */
    private fun createDnsOkHttpClient(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(createCacheControlInterceptor(context))
        builder.addInterceptor(createLoggingInterceptor())
        builder.addInterceptor(createCronetInterceptor())
        return builder.build()
    }

    private fun createGoogleDnsApi(context: Context): GoogleDnsApi {
        val retrofit = Retrofit.Builder()
            .baseUrl("https://dns.google.com/")
            .client(createDnsOkHttpClient(context))
            .addConverterFactory(createJsonConvertFactory())
            .build()

        return GoogleDnsApi.Creator.newInstance(retrofit)
    }

    private fun createJsonConvertFactory(): Converter.Factory {
        return GsonConverterFactory.create(GsonUtil.gson)
    }

    private fun createLoggingInterceptor(): Interceptor {
        return LoggingInterceptor
            .Builder()
            .setLevel(Level.BASIC)
            .log(Platform.INFO)
            .request("AnalyticsRequest")
            .response("AnalyticsResponse")
            .build()
    }

    /**
     * Interceptors see the request in the order added and the response in reverse, so logging sees
     * the analytics headers and cache control adjusts the final response; the dispatcher allows
     * 128 calls at once, 10 per host.
     */
    private fun createOkHttpClient(context: Context, readTimeOut: Long = 30, writeTimeOut: Long = 30): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val dispatcher = Dispatcher()
        dispatcher.maxRequests = 128
        dispatcher.maxRequestsPerHost = 10
        builder.dispatcher(dispatcher)
        //custom dns
        builder.dns(CustomDns(context, uploadIpAddress))
        builder.connectTimeout(20, TimeUnit.SECONDS)
        builder.readTimeout(readTimeOut, TimeUnit.SECONDS)
        builder.writeTimeout(writeTimeOut, TimeUnit.SECONDS)
        //cache-control
        builder.addInterceptor(createCacheControlInterceptor(context))
        //analytics
        builder.addInterceptor(createAnalyticsApiInterceptor())
        //logging
        builder.addInterceptor(createLoggingInterceptor())
        //cronet
        builder.addInterceptor(createCronetInterceptor())
        return builder.build()
    }

    private fun createGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        return DefaultGuruRepository(provideAnalyticsApi(context, baseUri))
    }

    /**
     * With no baseUri, the stored upload URL is used, falling back to the built-in default when
     * null or empty. If a repository already exists, its current API is returned and the computed
     * URL is ignored.
     */
    private fun provideAnalyticsApi(context: Context, baseUri: Uri? = null): AnalyticsApi {
        val url: String
        if (baseUri != null) {
            url = baseUri.toString()
        } else {
            var baseUrl = PreferencesManager.getInstance(context).uploadEventBaseUrl
            if (baseUrl.isNullOrEmpty()) {
                baseUrl = "https://collect.example/"
            }
            url = baseUrl
        }
        // Re-entering this lock from provideGuruRepository works because JVM monitors are
        // reentrant.
        return synchronized(this) {
            var api = guruRepository?.getAnalyticsApi()
            if (api == null) {
                api = createAnalyticsApi(context = context, baseUrl = url)
            }
            api
        }
    }

    /**
     * The first call creates and caches the repository, so its context and baseUri decide the
     * client; later calls return that instance and ignore their arguments.
     */
    fun provideGuruRepository(context: Context, baseUri: Uri? = null): GuruRepository {
        return synchronized(this) {
            guruRepository ?: createGuruRepository(context, baseUri).also {
                guruRepository = it
            }
        }
    }

    fun addHeaderParam(key: String, value: String?) {
        // Null or blank values are dropped and leave any earlier value for the key in place; a
        // repeated key overwrites the old value.
        if (value.isNullOrBlank()) return
        headerParams[key] = value
    }

    fun provideGoogleDnsApi(context: Context): GoogleDnsApi {
        return synchronized(this) {
            googleDnsApi ?: createGoogleDnsApi(context).also {
                googleDnsApi = it
            }
        }
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun setUploadIpAddress(uploadIpAddress: List<String>?) {
        this.uploadIpAddress = uploadIpAddress
    }

    /**
     * Update Analytics Base URL
     * @param context context
     * @param baseUrl base url
     */
    fun updateAnalyticsBaseUrl(context: Context, baseUrl: String) {
        // Blank URLs are ignored, and nothing happens until provideGuruRepository has created a
        // repository; otherwise a whole new client and API replace the current one.
        if (baseUrl.isBlank()) return
        guruRepository?.setAnalyticsApi(createAnalyticsApi(context, baseUrl))
    }
}
