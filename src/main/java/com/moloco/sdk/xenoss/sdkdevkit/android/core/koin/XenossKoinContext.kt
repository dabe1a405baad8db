package com.moloco.sdk.xenoss.sdkdevkit.android.core.koin

import org.koin.core.Koin

/**
 * The Koin container the xenoss parts resolve from; the SDK hands its own in at start.
 */
public object XenossKoinContext {
    /**
     * Reading this before init throws UninitializedPropertyAccessException; ApplicationContext()
     * depends on it.
     */
    public lateinit var koin: Koin
        private set

    public fun init(koin: Koin) {
        // A later call replaces the container, so later lookups resolve from the newest one.
        this.koin = koin
    }
}
