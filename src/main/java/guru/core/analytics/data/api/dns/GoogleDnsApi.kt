/*
 * Retrofit service that calls a resolve endpoint with a name query, and Creator builds it from a
 * supplied Retrofit.
 */
package guru.core.analytics.data.api.dns

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface GoogleDnsApi {
    @GET("resolve")
    suspend fun ip(
        @Query("name") name: String
    ): IpResponse

    object Creator {
        fun newInstance(retrofit: Retrofit): GoogleDnsApi {
            return retrofit.create(GoogleDnsApi::class.java)
        }
    }
}
