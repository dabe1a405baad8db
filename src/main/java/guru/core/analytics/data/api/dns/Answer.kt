/*
 * One entry of the resolver's JSON Answer array. CustomDns keeps only type 1 entries and parses
 * data as dotted IPv4.
 */
package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName

data class Answer(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("type")
    val type: Int? = null,
    @SerializedName("TTL")
    val ttl: Int? = null,
    @SerializedName("data")
    val data: String? = null,
)
