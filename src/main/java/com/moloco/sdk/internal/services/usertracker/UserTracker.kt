/*
 * Gives each install a persistent user id. UserTrackerServiceImpl reads the id from the
 * repository, which keeps it in the data store under a fixed key. Only when no id is stored does
 * it generate a random UUID and save it, so later calls and later app starts get the same string.
 */
package com.moloco.sdk.internal.services.usertracker

import com.moloco.sdk.internal.services.DataStoreService
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Where the user's id is kept between app starts.
 */
internal interface UserIdentifierRepository {
    suspend fun get(): String?

    suspend fun set(userIdentifier: String)
}

internal class UserIdentifierRepositoryImpl(private val dataStoreService: DataStoreService) : UserIdentifierRepository {
    override suspend fun get(): String? = dataStoreService.getString(USER_IDENTIFIER_KEY)

    override suspend fun set(userIdentifier: String) {
        dataStoreService.set(USER_IDENTIFIER_KEY, userIdentifier)
    }

    private companion object {
        const val USER_IDENTIFIER_KEY = "moloco_user_tracker_id"
    }
}

internal interface UserTrackerIdentifierGenerator {
    fun generate(): String
}

internal class UUIDUserIdentifierGenerator : UserTrackerIdentifierGenerator {
    /**
     * A random version 4 UUID in its 36-character text form.
     */
    override fun generate(): String = UUID.randomUUID().toString()
}

/**
 * The user's id: made once, then kept.
 */
internal interface UserTrackerService {
    suspend fun userIdentifier(): String
}

internal class UserTrackerServiceImpl(
    private val userIdentifierRepository: UserIdentifierRepository,
    private val userTrackerIdentifierGenerator: UserTrackerIdentifierGenerator,
) : UserTrackerService {
    private val mutex = Mutex()

    /**
     * The mutex makes read, generate and save one step, so two concurrent first calls on this
     * instance cannot each create and store a different id.
     */
    override suspend fun userIdentifier(): String = mutex.withLock {
        userIdentifierRepository.get() ?: userTrackerIdentifierGenerator.generate().also { userIdentifierRepository.set(it) }
    }
}
