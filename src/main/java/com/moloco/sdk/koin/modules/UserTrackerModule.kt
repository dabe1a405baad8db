/*
 * Registers the user-tracking types with Koin, binding each implementation to its interface so
 * that callers resolve it by interface type. The repository and the service are shared singletons,
 * while the generator is a factory.
 */
package com.moloco.sdk.koin.modules

import com.moloco.sdk.internal.services.usertracker.UUIDUserIdentifierGenerator
import com.moloco.sdk.internal.services.usertracker.UserIdentifierRepository
import com.moloco.sdk.internal.services.usertracker.UserIdentifierRepositoryImpl
import com.moloco.sdk.internal.services.usertracker.UserTrackerIdentifierGenerator
import com.moloco.sdk.internal.services.usertracker.UserTrackerService
import com.moloco.sdk.internal.services.usertracker.UserTrackerServiceImpl
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

internal val userTrackerModule = module {
    singleOf(::UserIdentifierRepositoryImpl) { bind<UserIdentifierRepository>() }
    // As a factory, each lookup of UserTrackerIdentifierGenerator builds a new
    // UUIDUserIdentifierGenerator.
    factoryOf(::UUIDUserIdentifierGenerator) { bind<UserTrackerIdentifierGenerator>() }

    // singleOf fills the constructor arguments from this container and keeps one instance.
    singleOf(::UserTrackerServiceImpl) { bind<UserTrackerService>() }
}
