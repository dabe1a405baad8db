/*
 * Puts the four coroutine dispatchers behind an interface so they can be supplied by injection
 * instead of read from globals.
 */
package com.moloco.sdk.internal

import kotlinx.coroutines.CoroutineDispatcher

internal interface DispatcherProvider {
    fun getDefault(): CoroutineDispatcher

    fun getIo(): CoroutineDispatcher

    fun getMain(): CoroutineDispatcher

    fun getUnconfined(): CoroutineDispatcher
}
