package com.moloco.sdk.internal.scheduling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * GlobalScopes encapsulates application global [CoroutineScope] that live as long as the process
 * and their coroutines only end if they throw error or the process completes.
 *
 * WARNING: You need to be careful when using global scopes. You should understand that if you launch a coroutine
 * and it throws error - it may crash whole process.
 *
 * All coroutines must bring their own exception handling
 */
internal object GlobalScopes {
    /**
     * Scope with Dispatchers.IO dispatcher.
     */
    val globalIOScope = CoroutineScope(Dispatchers.IO)

    /**
     * Scope with Dispatchers.Default dispatcher.
     */
    val globalDefaultScope = CoroutineScope(Dispatchers.Default)
}
