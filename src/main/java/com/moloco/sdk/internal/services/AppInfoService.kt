package com.moloco.sdk.internal.services

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/**
 * A service interface to retrieve application static information. Once loaded (first suspension), the information would
 * never change.
 */
internal interface AppInfoService {
    /**
     * Suspend while retrieving basic application info.
     *
     * @return [AppInfo], the latest retrieved app information. This could not be null. If, for any reason, we fail
     * to retrieve the information we set it as empty strings.
     */
    suspend operator fun invoke(): AppInfo
}

@Suppress("DEPRECATION")
internal fun Context.getPackageInfo(): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Flags of zero request only basic package data.
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
    } else {
        packageManager.getPackageInfo(packageName, 0)
    }
