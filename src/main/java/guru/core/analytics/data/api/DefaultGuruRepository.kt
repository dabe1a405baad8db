/*
 * Gzips event JSON and posts it through an AnalyticsApi held in a mutable field, so
 * setAnalyticsApi can redirect later uploads to another client.
 */
package guru.core.analytics.data.api

import guru.core.analytics.utils.GZipUtils
import io.reactivex.Single
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal class DefaultGuruRepository(private var analyticsApi: AnalyticsApi) : GuruRepository {
    override fun getAnalyticsApi(): AnalyticsApi {
        return analyticsApi
    }

    override fun setAnalyticsApi(analyticsApi: AnalyticsApi) {
        this.analyticsApi = analyticsApi
    }

    @Throws(IOException::class)
    override fun uploadEvents(json: String): Single<Unit> {
        // A null result from compress becomes an errored Single instead of a thrown exception, so
        // the failure reaches subscribers through the stream.
        val gzipJson =
            GZipUtils.compress(json) ?: return Single.error(IllegalArgumentException("param json is null or gzip fail"))
        val requestBody = gzipJson.toRequestBody("application/json".toMediaTypeOrNull())
        return getAnalyticsApi().uploadEvent(requestBody)
    }
}
