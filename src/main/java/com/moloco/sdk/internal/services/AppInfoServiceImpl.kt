/*
 * Reads the app's label, package name and version name from PackageManager and caches them after
 * the first successful read.
 */
package com.moloco.sdk.internal.services

import android.content.Context

internal class AppInfoServiceImpl(private val context: Context) : AppInfoService {
    private var appInfo: AppInfo? = null

    override suspend operator fun invoke(): AppInfo {
        // Only a successful read is cached, so after a failure this returns all-empty strings and
        // tries again on the next call.
        return appInfo ?: runCatching {
            val applicationName = context.packageManager.getApplicationLabel(context.applicationInfo).toString()
            val packageInfo = context.getPackageInfo()
            AppInfo(
                applicationName = applicationName,
                packageName = packageInfo.packageName,
                version = packageInfo.versionName ?: "",
            )
        }.onSuccess {
            appInfo = it
        }.getOrNull() ?: AppInfo(
            applicationName = "",
            packageName = "",
            version = ""
        )
    }
}
