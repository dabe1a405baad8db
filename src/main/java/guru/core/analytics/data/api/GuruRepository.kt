package guru.core.analytics.data.api

import io.reactivex.w_2
import java.io.IOException
import rd.VoidResult

interface GuruRepository {
    fun getAnalyticsApi(): AnalyticsApi
    fun setAnalyticsApi(analyticsApi: AnalyticsApi)

    /**
     * Implementations send the given JSON as one compressed upload and report the outcome through
     * the returned stream.
     */
    @Throws(IOException::class)
    fun uploadEvents(json: String): w_2<VoidResult>
}
