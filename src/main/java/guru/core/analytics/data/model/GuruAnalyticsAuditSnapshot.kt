package guru.core.analytics.data.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * The keys passed to SerializedName match the property names and stay fixed even if properties are renamed,
 * so serialized snapshots keep the same field names.
 */
@Keep
data class GuruAnalyticsAuditSnapshot(
 @SerializedName("initialized")
 val initialized: Boolean = false,
 @SerializedName("engineInitialized")
 val engineInitialized: Boolean = false,
 @SerializedName("useCronet")
 val useCronet: Boolean = false,
 @SerializedName("eventDispatcherStarted")
 val eventDispatcherStarted: Boolean = false,
 @SerializedName("fgHelperInitialized")
 val fgHelperInitialized: Boolean = false,
 @SerializedName("connectionState")
 val connectionState: Boolean = false,
 @SerializedName("total")
 val total: Int = 0,
 @SerializedName("deleted")
 val deleted: Int = 0,
 @SerializedName("uploaded")
 val uploaded: Int = 0,
 @SerializedName("sessionUploaded")
 val sessionUploaded: Int = 0,
 @SerializedName("sessionDeleted")
 val sessionDeleted: Int = 0,
 @SerializedName("sessionTotal")
 val sessionTotal: Int = 0,
 @SerializedName("uploadReady")
 val uploadReady: Boolean = false
)
