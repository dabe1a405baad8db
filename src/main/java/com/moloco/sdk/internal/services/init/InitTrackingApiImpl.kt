/*
 * Reports an init outcome by sending a URL through the HTTP client. The status is logged first.
 * The region is then mapped to a token that fills the endpoint's {{region}} placeholder. Package
 * name, a status flag and, for failures only, the error code are added as query parameters.
 * Regions with no mapping send nothing, and exceptions are logged rather than thrown.
 */
package com.moloco.sdk.internal.services.init

import android.net.Uri
import com.moloco.sdk.Init
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.Result
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.HttpRequestClient
import com.moloco.sdk.internal.VoidResult

internal class InitTrackingApiImpl(
    private val endpoint: String,
    private val applicationPackageName: String,
    private val httpRequestClient: HttpRequestClient
) : InitTrackingApi {

    override fun invoke(initStatus: Result<VoidResult, Int>, region: Init.SDKInitResponse.Region) {
        try {
            logInitStatus(initStatus)

            // Regions without a known endpoint are not reported
            val regionStr = stringify(region) ?: return

            val baseEndpoint = endpoint.replace("{{region}}", regionStr)
            val baseUri = Uri.parse(baseEndpoint).buildUpon()
                .appendQueryParameter("package_name", applicationPackageName)
                .appendQueryParameter("status", if (initStatus is Result.Success) "true" else "false")

            // The error code is added only for a failure; success sends just the package name and
            // status.
            val uri = if (initStatus is Result.Failure) {
                // A failure with code 5 yields a query ending in "&status=false&err_code=5".
                baseUri
                    .appendQueryParameter("err_code", initStatus.value.toString())
            } else {
                baseUri
            }.build()

            httpRequestClient.send(uri.toString())
        } catch (exception: Exception) {
            // Exceptions from parsing, building or sending are caught here, so a tracking problem
            // does not reach the caller.
            MolocoLogger.error(TAG, "invoke()", exception)
        }
    }

    private fun logInitStatus(status: Result<VoidResult, Int>) {
        when (status) {
            is Result.Success -> MolocoLogger.debug(TAG, "Reporting InitTracking success")
            is Result.Failure -> MolocoLogger.debug(TAG, "Reporting InitTracking failure: ${status.value}")
        }
    }

    companion object {
        private const val TAG = "InitTrackingApiImpl"
        private const val Asia = "asia"

        /**
         * ASIA and INDIA share the asia token; any other region gives null, which makes invoke
         * return without sending.
         */
        private fun stringify(region: Init.SDKInitResponse.Region): String? {
            return when (region) {
                Init.SDKInitResponse.Region.US -> "us"
                Init.SDKInitResponse.Region.EU -> "eu"
                Init.SDKInitResponse.Region.ASIA, Init.SDKInitResponse.Region.INDIA -> Asia
                else -> null
            }
        }
    }
}
