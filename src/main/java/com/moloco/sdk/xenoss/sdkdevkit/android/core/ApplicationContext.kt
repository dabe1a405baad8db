package com.moloco.sdk.xenoss.sdkdevkit.android.core

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.core.koin.XenossKoinContext
import okhttp3.OkHttpClient

/**
 * The application context held by the SDK's Koin container.
 */
public fun ApplicationContext(): Context = XenossKoinContext.koin.get()

/**
 * Lazy with the default synchronized mode, so the client is built on first use and only once, even
 * when threads race.
 */
private val Instance: OkHttpClient by lazy { OkHttpClient() }

/**
 * One HTTP client shared by the SDK.
 */
public fun HttpClient(): OkHttpClient = Instance
