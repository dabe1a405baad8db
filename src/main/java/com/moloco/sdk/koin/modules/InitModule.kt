package com.moloco.sdk.koin.modules

import com.moloco.sdk.internal.AdFactory
import com.moloco.sdk.internal.AdFactoryImpl
import com.moloco.sdk.internal.applicationPackageName
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.init.InitApi
import com.moloco.sdk.internal.services.init.InitApiImpl
import com.moloco.sdk.internal.services.init.InitService
import com.moloco.sdk.internal.services.init.InitServiceImpl
import com.moloco.sdk.internal.services.init.InitTrackingApi
import com.moloco.sdk.internal.services.init.InitTrackingApiImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.HttpClient
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import trackingclient.TrackingClientProvider

/**
 * System properties that point the init and init tracking endpoints elsewhere, e.g. at a local
 * server; without them the endpoints below are used.
 */
const val INIT_ENDPOINT_PROPERTY = "moloco.sdk.init.endpoint"
const val INIT_TRACKING_ENDPOINT_PROPERTY = "moloco.sdk.init_tracking.endpoint"

/**
 * Koin module for the init flow. Every binding but AdFactory is a single, so each interface resolves
 * to one shared instance for the container's lifetime; InitApi and InitServiceImpl resolve their
 * dependencies from the same graph.
 */
val initModule = module {
    /**
     * Provide an instance of the AdFactory interface for each init response it is asked with.
     */
    factoryOf(::AdFactoryImpl) { bind<AdFactory>() }

    /**
     * Provide single instance of the InitTrackingApi interface.
     */
    single<InitTrackingApi> {
        // The {{region}} placeholder stays literal here and is filled in by InitTrackingApiImpl,
        // so it must keep this exact form.
        InitTrackingApiImpl(
            System.getProperty(INIT_TRACKING_ENDPOINT_PROPERTY, "https://noti-{{region}}.adnet.example/adsdk/init"),
            applicationPackageName(),
            TrackingClientProvider.provide(),
        )
    }

    /**
     * Provide single instance of the InitApi interface.
     */
    single<InitApi> {
        // Arguments are positional, so order matters: 5_000L is a millisecond timeout, and "1.7.0"
        // is passed through as a version string.
        InitApiImpl(
            get<DeviceInfoService>(),
            get<AppInfoService>(),
            get<UserTrackerService>(),
            "1.7.0",
            System.getProperty(INIT_ENDPOINT_PROPERTY, "https://sdkapi.adnet.example/sdkapiserver/v1"),
            5_000L,
            HttpClient(),
        )
    }

    /**
     * Provide single instance of the InitService interface.
     */
    singleOf(::InitServiceImpl) { bind<InitService>() }
}
