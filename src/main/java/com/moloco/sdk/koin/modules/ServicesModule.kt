/*
 * Declares two Koin modules for the SDK: one maps each service interface to its implementation,
 * the other supplies preference storage. Callers ask Koin for the interface type, and Koin builds
 * the implementation from its other definitions.
 */
package com.moloco.sdk.koin.modules

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.moloco.sdk.internal.services.AdDataService
import com.moloco.sdk.internal.services.AdDataServiceImpl
import com.moloco.sdk.internal.services.AndroidDeviceInfoService
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.AppInfoServiceImpl
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.internal.services.AudioServiceImpl
import com.moloco.sdk.internal.services.DataStoreService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.NetworkInfoService
import com.moloco.sdk.internal.services.NetworkInfoServiceImpl
import com.moloco.sdk.internal.services.PreferencesDataStoreServiceImpl
import com.moloco.sdk.internal.services.ScreenInfoService
import com.moloco.sdk.internal.services.ScreenInfoServiceImpl
import com.moloco.sdk.internal.services.TimeProviderService
import com.moloco.sdk.internal.services.TimeProviderServiceImpl
import com.moloco.sdk.internal.services.proto.ProtoEncoderService
import com.moloco.sdk.internal.services.proto.ProtoEncoderServiceImpl
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

/**
 * Base name of the preferences file, which preferencesDataStoreFile places in the app's datastore
 * directory.
 */
private const val MOLOCO_SDK_PREFERENCES_NAME = "moloco_sdk_preferences"

internal val androidServicesModule: Module = module {
    // factoryOf builds a new instance on every lookup, filling constructor parameters through
    // Koin. bind makes the instance resolvable by its interface type.
    factoryOf(::AppInfoServiceImpl) { bind<AppInfoService>() }
    factoryOf(::NetworkInfoServiceImpl) { bind<NetworkInfoService>() }
    factoryOf(::AndroidDeviceInfoService) { bind<DeviceInfoService>() }
    factoryOf(::ScreenInfoServiceImpl) { bind<ScreenInfoService>() }
    factoryOf(::TimeProviderServiceImpl) { bind<TimeProviderService>() }
    factoryOf(::ProtoEncoderServiceImpl) { bind<ProtoEncoderService>() }
    factoryOf(::AdDataServiceImpl) { bind<AdDataService>() }
    factoryOf(::AudioServiceImpl) { bind<AudioService>() }
}

internal val storageModule: Module = module {
    // single keeps one DataStore per Koin container, since DataStore allows only one active
    // instance per file in a process.
    single<DataStoreService> {
        // produceFile runs lazily on first access. androidContext() there works only if Koin was
        // started with an Android context.
        val dataStore = PreferenceDataStoreFactory.create(
            produceFile = {
                androidContext()
                    .preferencesDataStoreFile(MOLOCO_SDK_PREFERENCES_NAME)
            }
        )

        PreferencesDataStoreServiceImpl(dataStore)
    }
}
