package guru.core.analytics

import android.content.Context
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.model.AnalyticsInfo
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.impl.GuruAnalyticsImpl
import java.io.File

/**
 * Entry point for the analytics SDK; every caller shares one implementation instance, so settings
 * applied through one Builder affect all later users of INSTANCE.
 */
abstract class GuruAnalytics {
    companion object {
        /**
         * Created lazily on first access and thread-safe by the default lazy mode, so only one
         * implementation object ever exists per process.
         */
        val INSTANCE: GuruAnalytics by lazy { GuruAnalyticsImpl() }
    }

    class Builder(val context: Context) {
        /**
         * Fields left unset here keep whatever AnalyticsInfo defaults to, not the defaults
         * declared on initialize, because build always passes every argument explicitly.
         */
        private val analyticsInfo = AnalyticsInfo()

        /**
         * Each call pushes the collected settings into the shared INSTANCE and returns that same
         * object, so building twice reinitializes the singleton rather than making a second one.
         */
        fun build(): GuruAnalytics {
            analyticsInfo.run {
                // Arguments are passed positionally, so their order must match the initialize
                // signature exactly; several share a type and a swap would still compile.
                INSTANCE.initialize(
                    context,
                    batchLimit,
                    uploadPeriodInSeconds,
                    startUploadDelayInSecond,
                    eventExpiredInDays,
                    debug,
                    persistableLog,
                    eventHandlerCallback,
                    isInitPeriodicWork,
                    uploadEventBaseUrl,
                    fgEventPeriodInSeconds,
                    xAppId,
                    xDeviceInfo,
                    mainProcess,
                    isEnableCronet,
                    uploadIpAddress
                )
            }

            return INSTANCE
        }

        /**
         * 이벤트 핸들러 콜백 설정
         */
        fun setEventHandlerCallback(eventHandlerCallback: (code: Int, message: String) -> Unit): Builder {
            // Only one callback is kept by the builder; a second call replaces the first. Use
            // addEventHandler on the instance to register more.
            analyticsInfo.eventHandlerCallback = eventHandlerCallback
            return this
        }

        /**
         * 배치 길이 제한 설정
         */
        fun setBatchLimit(batchLimit: Int?): Builder {
            analyticsInfo.batchLimit = batchLimit
            return this
        }

        /**
         * 서버로 로그를 업로드하는 주기 (예: 1800 -> 30분)
         */
        fun setUploadPeriodInSeconds(uploadPeriodInSeconds: Long?): Builder {
            analyticsInfo.uploadPeriodInSeconds = uploadPeriodInSeconds
            return this
        }

        /**
         * 워커가 처음 실행될 때 딜레이 시간 설정 (예: 60 -> 1분)
         */
        fun setStartUploadDelayInSecond(startUploadDelayInSecond: Long?): Builder {
            analyticsInfo.startUploadDelayInSecond = startUploadDelayInSecond
            return this
        }

        /**
         * 이벤트 만료 기간 설정 (일 단위)
         */
        fun setEventExpiredInDays(eventExpiredInDays: Int?): Builder {
            analyticsInfo.eventExpiredInDays = eventExpiredInDays
            return this
        }

        /**
         * 디버그 모드 설정
         */
        fun isDebug(debug: Boolean): Builder {
            analyticsInfo.debug = debug
            return this
        }

        /**
         * 로그 영구 저장 여부 설정
         */
        fun isPersistableLog(persistableLog: Boolean): Builder {
            analyticsInfo.persistableLog = persistableLog
            return this
        }

        /**
         * 메인 프로세스 이름 설정
         */
        fun setMainProcess(process: String): Builder {
            analyticsInfo.mainProcess = process
            return this
        }

        /**
         * 일정 주기로 포그라운드 타임 이벤트를 쌓기 위한 설정
         */
        fun setFgEventPeriodInSeconds(fgEventPeriodInSeconds: Long?): Builder {
            analyticsInfo.fgEventPeriodInSeconds = fgEventPeriodInSeconds
            return this
        }

        /**
         * 주기적 업로드 작업 초기화 여부 설정
         */
        fun isInitPeriodicWork(isInit: Boolean): Builder {
            analyticsInfo.isInitPeriodicWork = isInit
            return this
        }

        /**
         * 전송 URL 설정
         */
        fun setUploadEventBaseUrl(uploadEventBaseUrl: String?): Builder {
            analyticsInfo.uploadEventBaseUrl = uploadEventBaseUrl
            return this
        }

        /**
         * 업로드 IP 주소 설정
         */
        fun setUploadIpAddress(uploadIpAddress: List<String>): Builder {
            // Replaces any earlier list instead of appending to it.
            analyticsInfo.uploadIpAddress = uploadIpAddress
            return this
        }

        fun setXAppId(xAppId: String): Builder {
            analyticsInfo.xAppId = xAppId
            return this
        }

        fun setXDeviceInfo(xDeviceInfo: String): Builder {
            analyticsInfo.xDeviceInfo = xDeviceInfo
            return this
        }

        fun isEnableCronet(isEnableCronet: Boolean): Builder {
            analyticsInfo.isEnableCronet = isEnableCronet
            return this
        }
    }

    abstract fun getUserProperties(handler: (Map<String, String>) -> Unit)

    /**
     * Protected so that initialization goes through Builder.build; the default values here only
     * apply to direct calls from subclasses.
     */
    protected abstract fun initialize(
        context: Context,
        batchLimit: Int? = null,
        uploadPeriodInSeconds: Long? = null,
        startUploadDelayInSecond: Long? = 0L,
        eventExpiredInDays: Int? = 7,
        debug: Boolean = false,
        persistableLog: Boolean = true,
        eventHandlerCallback: ((code: Int, message: String) -> Unit)? = null,
        isInitPeriodicWork: Boolean = false,
        uploadEventBaseUrl: String? = null,
        fgEventPeriodInSeconds: Long? = null,
        xAppId: String? = null,
        xDeviceInfo: String? = null,
        mainProcess: String? = null,
        isEnableCronet: Boolean? = null,
        uploadIpAddress: List<String>? = null
    )

    /**
     * 전송 URL 설정
     */
    abstract fun setUploadEventBaseUrl(context: Context, url: String)

    /**
     * 화면이름 설정
     */
    abstract fun setScreen(screen: String)

    /**
     * 고객 식별 유니크 ID 설정
     */
    abstract fun setUid(uid: String)

    /**
     * 광고 식별 유니크 ID 설정
     */
    abstract fun setAdId(adId: String)

    /**
     * Adjust ID 설정
     */
    abstract fun setAdjustId(adjustId: String)

    /**
     * Firebase ID 설정
     */
    abstract fun setFirebaseId(firebaseId: String)

    /**
     * 개별 기기 식별 유니크 ID 설정
     */
    abstract fun setDeviceId(deviceId: String)

    /**
     * 이벤트 업로드 기능 ON/OFF
     */
    abstract fun setEnableUpload(enable: Boolean)

    /**
     * 디버그 모드 설정
     */
    abstract fun setDebug(debug: Boolean)

    /**
     * 디버그 모드 여부
     */
    abstract fun isDebug(): Boolean

    /**
     * 이벤트 기록
     */
    abstract fun logEvent(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Number? = null,
        param: Map<String, Any>? = null,
        options: AnalyticsOptions = AnalyticsOptions()
    )

    /**
     * 사용자 속성 설정
     */
    abstract fun setUserProperty(key: String, value: String)

    /**
     * 사용자 속성 삭제
     */
    abstract fun removeUserProperty(key: String)

    /**
     * 사용자 속성 삭제
     */
    abstract fun removeUserProperties(keys: Set<String>)

    /**
     * 사용자 속성 조회
     */
    abstract fun peakUserProperties(): MutableMap<String, String>

    /**
     * 이벤트 통계 - 데이터베이스
     */
    abstract fun getEventsStatics(): EventStatistic

    /**
     * 로그를 zip 파일로 묶어 반환
     */
    abstract fun zipLogs(context: Context): File?

    /**
     * 분석 감사 스냅샷 문자열 반환
     */
    abstract fun snapshotAnalyticsAudit(): String

    /**
     * 이벤트 핸들러 추가
     */
    abstract fun addEventHandler(fn: (code: Int, message: String) -> Unit)

    /**
     * 이벤트 핸들러 제거
     */
    abstract fun removeEventHandler(fn: (code: Int, message: String) -> Unit)
}
