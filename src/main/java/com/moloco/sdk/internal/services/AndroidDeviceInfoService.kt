/*
 * Builds a new DeviceInfo on each call from Build constants, the default locale, the telephony
 * operator name and the system display density, replacing missing strings with empty ones.
 */
package com.moloco.sdk.internal.services

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.moloco.sdk.R
import java.util.Locale

internal class AndroidDeviceInfoService(private val context: Context) : DeviceInfoService {
    /**
     * Read once from a boolean resource on first use, then reused by every later call.
     */
    private val isTablet: Boolean by lazy {
        context.resources.getBoolean(R.bool.isTablet)
    }

    override suspend operator fun invoke(): DeviceInfo {
        // Carrier is empty when TelephonyManager can't be obtained; dpi holds the density scale
        // factor, for example 2.0 on a 320 dpi screen.
        return DeviceInfo(
            manufacturer = Build.MANUFACTURER ?: "",
            model = Build.MODEL ?: "",
            hardware = Build.HARDWARE ?: "",
            isTablet = isTablet,
            os = "android",
            osVersion = Build.VERSION.RELEASE,
            apiLevel = Build.VERSION.SDK_INT,
            language = Locale.getDefault().language,
            carrier = ContextCompat.getSystemService(context, TelephonyManager::class.java)?.networkOperatorName ?: "",
            dpi = Resources.getSystem().displayMetrics.density
        )
    }
}
