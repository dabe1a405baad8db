/*
 * Describes one analytics event with an optional category, item name, numeric value and free-form
 * params, which Gson serializes under snake_case JSON keys.
 */
package guru.core.analytics.data.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keeps this class and its fields from being removed or renamed during code shrinking, because
 * Gson reads them by reflection.
 */
@Keep
data class EventItem(
    @SerializedName("event_name")val eventName: String,
    @SerializedName("item_category")val itemCategory: String? = null,
    @SerializedName("item_name")val itemName: String? = null,
    @SerializedName("value")val value: Number? = null,
    @SerializedName("params")val params: Map<String, Any>? = null
)
