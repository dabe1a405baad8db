/*
 * Gson-serialized parameter value with nullable string, long and double slots under keys s, i and
 * d.
 */
package guru.core.analytics.data.db.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ParamValue constructor(
    @SerializedName("s") val s: String? = null,
    @SerializedName("i") val i: Long? = null,
    @SerializedName("d") val d: Double? = null
)
