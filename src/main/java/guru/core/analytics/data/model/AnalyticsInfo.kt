package guru.core.analytics.data.model

/**
 * Mutable holder of analytics settings; every field has a default, so it can be built empty and
 * filled in later. Nullable numeric settings such as batchLimit and uploadPeriodInSeconds default
 * to null, while events expire after 7 days and upload starts with no delay.
 */
data class AnalyticsInfo(
    var debug: Boolean = false,
    // Số event tối đa mỗi batch
    var batchLimit: Int? = null,
    // Khoảng thời gian hết hạn của event (day)
    var eventExpiredInDays: Int? = 7,
    // Lưu event log
    var persistableLog: Boolean = true,
    // Thời gian giữa mỗi lần upload event (second)
    var uploadPeriodInSeconds: Long? = null,
    // Delay trước khi bắt đầu upload event (second)
    var startUploadDelayInSecond: Long? = 0,
    // Xử lý event khi event được bắn bằng callback
    var eventHandlerCallback: ((eventCode: Int, payload: String) -> Unit)? = null,
    var isInitPeriodicWork: Boolean = true,
    // Base URL gửi request analytic request
    var uploadEventBaseUrl : String? = null,
    // Period for foreground event (second)
    var fgEventPeriodInSeconds: Long? = null,
    // App info
    var xAppId: String? = null,
    // Device info
    var xDeviceInfo: String? = null,
    // Process name
    var mainProcess: String? = null,
    // Enable Cronet
    var isEnableCronet: Boolean? = null,
    // List IP address for upload analytics
    var uploadIpAddress: List<String>? = null,

)
