/*
 * Contract for uploading event JSON and for reading or replacing the AnalyticsApi it sends
 * through.
 */
package guru.core.analytics.data.api

import io.reactivex.Single
import java.io.IOException

interface GuruRepository {
    fun getAnalyticsApi(): AnalyticsApi
    fun setAnalyticsApi(analyticsApi: AnalyticsApi)

    @Throws(IOException::class)
    fun uploadEvents(json: String): Single<Unit>
}
