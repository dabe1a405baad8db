/*
 * Creates the SDK's dependency container and hands out services from it. The constructor sets up
 * the Moloco Koin context from the Android context, then passes that Koin instance to
 * XenossKoinContext. Each service property is resolved lazily from that container on first read.
 * The companion holds the shared instance.
 */
package com.moloco.sdk.koin.components

import android.content.Context
import com.moloco.sdk.Init
import com.moloco.sdk.internal.AdFactory
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AppInfoService
import com.moloco.sdk.internal.services.AudioService
import com.moloco.sdk.internal.services.DeviceInfoService
import com.moloco.sdk.internal.services.init.InitService
import com.moloco.sdk.internal.services.init.InitTrackingApi
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.koin.XenossKoinContext
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

internal class MolocoSDKComponent(context: Context) : KoinComponent {

    /**
     * MolocoSDKKoinContext.init must run first, because getKoin() reads MolocoSDKKoinContext.koin.
     */
    init {
        MolocoSDKKoinContext.init(context)
        XenossKoinContext.init(getKoin())
    }

    /**
     * Overriding getKoin makes every inject() here resolve from the SDK's own Koin rather than the
     * global one.
     */
    override fun getKoin(): Koin = MolocoSDKKoinContext.koin

    val appInfoService: AppInfoService by inject()

    val deviceInfoService: DeviceInfoService by inject()

    val audioService: AudioService by inject()

    val userTrackerService: UserTrackerService by inject()

    val initTrackingApi: InitTrackingApi by inject()

    val initService: InitService by inject()

    val userEventConfigService: CustomUserEventConfigService by inject()

    val customUserEventBuilderService: CustomUserEventBuilderService by inject()

    val appLifecycleTrackerService: AnalyticsApplicationLifecycleTracker by inject()

    /**
     * Returns a new instance on each call instead of taking one from the container.
     */
    fun persistentHttpRequest(): PersistentHttpRequest = PersistentHttpRequest()

    fun adFactory(initResponse: Init.SDKInitResponse): AdFactory {
        // The init response is passed as a parameter to the AdFactory definition, and the delegate
        // is read on return, so resolution happens on each call.
        val adFactory: AdFactory by inject { parametersOf(initResponse) }
        return adFactory
    }

    companion object {
        lateinit var component: MolocoSDKComponent

        /**
         * Reading component before it is assigned throws UninitializedPropertyAccessException, so
         * callers check here first.
         */
        fun isSDKComponentInitialized(): Boolean = MolocoSDKComponent::component.isInitialized
    }
}
