package com.moloco.sdk.internal.services

/**
 * A bundle of app information.
 * @property applicationName [String], the name of the application.
 * @property packageName [String], the name of the package.
 * @property version [String], the version string of the package.
 */
internal class AppInfo(
    val applicationName: String,
    val packageName: String,
    val version: String,
)
