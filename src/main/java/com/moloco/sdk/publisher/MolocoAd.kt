package com.moloco.sdk.publisher

/**
 * The ad a callback is about.
 */
public class MolocoAd(public val networkName: String, public val adUnitId: String)

public class MolocoAdError(
    public val networkName: String,
    public val adUnitId: String,
    public val errorType: ErrorType,
) {
    /**
     * Load errors use codes in the 1000s and show errors codes in the 2000s.
     */
    public enum class ErrorType(public val errorCode: Int, public val description: String) {
        AD_LOAD_FAILED(1000, "Ad failed to load"),
        AD_LOAD_TIMEOUT_ERROR(1001, "Ad load timed out"),
        AD_BID_PARSE_ERROR(1002, "Bid response could not be parsed"),
        AD_SHOW_ERROR(2000, "Ad failed to show"),
        AD_SHOW_ERROR_NOT_LOADED(2001, "Ad is not loaded"),
    }

    /**
     * For example, AD_LOAD_TIMEOUT_ERROR on unit u1 prints as MolocoAdError(1001 Ad load timed
     * out, adUnitId=u1).
     */
    override fun toString(): String = "MolocoAdError(${errorType.errorCode} ${errorType.description}, adUnitId=$adUnitId)"
}

internal const val NETWORK_NAME = "Moloco"

internal fun createAdInfo(adUnitId: String): MolocoAd = MolocoAd(NETWORK_NAME, adUnitId)

internal fun createAdError(adUnitId: String, errorType: MolocoAdError.ErrorType): MolocoAdError =
    MolocoAdError(NETWORK_NAME, adUnitId, errorType)
