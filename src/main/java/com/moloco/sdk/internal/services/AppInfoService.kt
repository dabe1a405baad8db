package com.moloco.sdk.internal.services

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
