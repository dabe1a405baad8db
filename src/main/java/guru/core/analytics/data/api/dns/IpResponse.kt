/*
 * Top-level resolver response, where answer is null if the JSON omits it.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class IpResponse(
    @SerializedName("Answer")
    val answer: List<Answer>? = null,
)
