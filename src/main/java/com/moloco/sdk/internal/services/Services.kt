package com.moloco.sdk.internal.services

/**
 * The device's advertising data, Unavailable when the ad-id provider can't give an id.
 */
internal interface AdDataService {
    fun advertisingData(): AdData
}

internal interface AudioService {
    /**
     * True when media playback would be silent.
     */
    fun isMediaVolumeOnMute(): Boolean
}

internal interface DeviceInfoService {
    /**
     * An operator, so callers write deviceInfoService(), as InitApiImpl does.
     */
    suspend operator fun invoke(): DeviceInfo
}

/**
 * Init sends os, osVersion, manufacturer (as make), model, isTablet and language from this.
 */
internal class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val hardware: String,
    val isTablet: Boolean,
    val os: String,
    val osVersion: String,
    val apiLevel: Int,
    val language: String,
    val carrier: String,
    val dpi: Float,
)

/*
 * The network, screen, time and proto encoder services are bound in the SDK's container; nothing
 * asks them for anything yet.
 */

internal interface NetworkInfoService

internal class NetworkInfoServiceImpl : NetworkInfoService

internal interface ScreenInfoService

internal class ScreenInfoServiceImpl : ScreenInfoService

internal interface TimeProviderService

internal class TimeProviderServiceImpl : TimeProviderService
