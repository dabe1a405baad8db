/*
 * Registers Koin bindings so consumers can inject the custom user event builder and config
 * services by their interface types.
 */
package com.moloco.sdk.koin.modules

import com.moloco.sdk.internal.services.events.CustomUserEventBuilderServiceImpl
import com.moloco.sdk.internal.services.events.CustomUserEventConfigServiceImpl
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventBuilderService
import com.moloco.sdk.xenoss.sdkdevkit.android.core.services.CustomUserEventConfigService
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val molocoXenossModule = module {
    // A new builder instance is created on every injection, with constructor arguments resolved
    // from the container.
    factoryOf(::CustomUserEventBuilderServiceImpl) { bind<CustomUserEventBuilderService>() }
    // One config service instance is shared by all consumers while the Koin container lives.
    singleOf(::CustomUserEventConfigServiceImpl) { bind<CustomUserEventConfigService>() }
}
