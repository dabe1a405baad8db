/*
 * Returns the standard kotlinx.coroutines dispatchers, so every call hands back the same shared
 * global instance.
 */
package com.moloco.sdk.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class DispatcherProviderImpl : DispatcherProvider {
    override fun getDefault(): CoroutineDispatcher = Dispatchers.Default

    override fun getIo(): CoroutineDispatcher = Dispatchers.IO

    /**
     * Using Main needs a main-thread dispatcher on the classpath, such as
     * kotlinx-coroutines-android.
     */
    override fun getMain(): CoroutineDispatcher = Dispatchers.Main

    override fun getUnconfined(): CoroutineDispatcher = Dispatchers.Unconfined
}
