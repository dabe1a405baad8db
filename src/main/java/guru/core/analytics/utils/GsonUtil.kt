package guru.core.analytics.utils

import com.google.gson.Gson

/**
 * @suppress
 * One shared Gson for the upload payload, the Retrofit converter, the DNS cache, event handler
 * messages and the audit snapshot; null fields are left out of the JSON.
 */
internal object GsonUtil {
    /**
     * Built with Gson's defaults, so null fields are skipped and no custom type adapters apply.
     */
    val gson: Gson = Gson()
}
