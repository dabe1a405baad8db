/*
 * Retrofit interface that POSTs an already-built request body to the relative path event; Creator
 * asks a Retrofit instance for the implementation.
 */
package guru.core.analytics.data.api

import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsApi {
    object Creator {
        fun newInstance(retrofit: Retrofit): AnalyticsApi {
            return retrofit.create(AnalyticsApi::class.java)
        }
    }

    @POST("event")
    fun uploadEvent(@Body requestBody: RequestBody): Single<Unit>
}
