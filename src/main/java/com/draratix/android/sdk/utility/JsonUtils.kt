package com.draratix.android.sdk.utility

import org.json.JSONObject

object JsonUtils {
    /**
     * The string under [key], or null when the key is missing or JSON null.
     */
    fun optStringOrNull(key: String, jsonObject: JSONObject): String? =
        if (jsonObject.isNull(key)) null else jsonObject.optString(key)
}
