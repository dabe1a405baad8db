/*
 * Gson-serialized record of one analytics event: its timestamp, name and id, optional string maps
 * for info and properties, and an optional map of arbitrary param values.
 */
package guru.core.analytics.data.db.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Event constructor(

    @SerializedName("timestamp") val timestamp: Long,

    @SerializedName("event") val event: String,

    @SerializedName("info") val info: Map<String, String>?,

    @SerializedName("param") val param: Map<String, Any>?,

    @SerializedName("properties") val properties: Map<String, String>?,

    @SerializedName("eventId") val eventId: String
)
