/*
 * Returns the host app's package name from the application context wrapper.
 */
package com.moloco.sdk.internal

import com.moloco.sdk.xenoss.sdkdevkit.android.core.ApplicationContext

internal fun applicationPackageName(): String = ApplicationContext().packageName
