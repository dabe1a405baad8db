/*
 * Registers the analytics bindings as factories, so every resolution builds new objects instead of
 * sharing one. Resolving the lifecycle tracker also builds a fresh listener for it. Both event
 * services must come from another module loaded into the same container.
 */
package com.moloco.sdk.koin.modules

import androidx.lifecycle.ProcessLifecycleOwner
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTracker
import com.moloco.sdk.internal.services.AnalyticsApplicationLifecycleTrackerImpl
import com.moloco.sdk.internal.services.SingleObserverBackgroundThenForegroundAnalyticsListener
import com.moloco.sdk.internal.services.analytics.AnalyticsService
import com.moloco.sdk.internal.services.analytics.AnalyticsServiceImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import com.moloco.sdk.xenoss.sdkdevkit.android.persistenttransport.PersistentHttpRequest
import org.koin.core.module.dsl.factoryOf
import org.koin.dsl.module

val AnalyticsModule = module {
    factory<AnalyticsService> {
        // Each AnalyticsService gets its own PersistentHttpRequest, constructed here rather than
        // resolved from Koin.
        AnalyticsServiceImpl(
            persistentHttpRequest = PersistentHttpRequest(),
            customUserEventBuilderService = get<CustomUserEventBuilderService>(),
            customUserEventConfigService = get<CustomUserEventConfigService>(),
        )
    }
    // Koin fills each constructor argument through get().
    factoryOf(::SingleObserverBackgroundThenForegroundAnalyticsListener)
    factory<AnalyticsApplicationLifecycleTracker> {
        // This lifecycle follows the whole app process moving between foreground and background,
        // not a single Activity.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val listener = get<SingleObserverBackgroundThenForegroundAnalyticsListener>()

        AnalyticsApplicationLifecycleTrackerImpl(
            lifecycle = lifecycle,
            listener = listener,
        )
    }
}
