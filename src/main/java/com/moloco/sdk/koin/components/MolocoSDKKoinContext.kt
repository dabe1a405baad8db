/*
 * Builds an isolated Koin container for the SDK from six modules and the stored application
 * context. init must run before koin is first read, because the lazy block reads the lateinit
 * appContext and would throw otherwise. Once built, the container keeps the context it captured.
 */
package com.moloco.sdk.koin.components

import android.content.Context
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.koin.modules.AnalyticsModule
import com.moloco.sdk.koin.modules.androidServicesModule
import com.moloco.sdk.koin.modules.initModule
import com.moloco.sdk.koin.modules.molocoXenossModule
import com.moloco.sdk.koin.modules.storageModule
import com.moloco.sdk.koin.modules.userTrackerModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * This is MolocoSDK Koin Context. It holds the application context and lazily builds the Koin instance.
 */
public object MolocoSDKKoinContext {
    internal lateinit var appContext: Context

    public val koin: Koin by lazy {
        koinApplication {
            androidContext(appContext)
            modules(androidServicesModule)
            modules(storageModule)
            modules(userTrackerModule)
            modules(molocoXenossModule)
            modules(initModule)
            modules(AnalyticsModule)
        }.koin
    }

    public fun init(context: Context) {
        // A repeat call is only logged: execution continues and appContext is overwritten, but an
        // already built koin is unaffected.
        if (::appContext.isInitialized) {
            MolocoLogger.error("MolocoSDKKoinContext", "Already initialized!")
        }
        appContext = context.applicationContext
    }
}
