/*
 * Device and app queries for analytics: form factor, app version, process name, display size, zone
 * offset and network reachability. Most methods accept a nullable Context and return a default (an
 * empty string, "mobile", null or false) when it is null. getDeviceType combines getPoint's real
 * screen size with dpToPx to pick between tablet and mobile.
 */
package guru.core.analytics.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StrictMode
import android.text.TextUtils
import android.util.TypedValue
import android.view.WindowManager
import androidx.annotation.Dimension
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Calendar

/**
 * @suppress
 */
internal object AndroidUtils {

    /**
     * Starts at 480x320, which stays in place if no WindowManager is found. Otherwise getRealSize
     * overwrites it with the full display size in pixels. The VM policy is relaxed only around the
     * display lookup and then restored.
     */
    private fun getPoint(context: Context?): Point {
        val point = Point()
        point.x = 480
        point.y = 320
        val oldPolicy = StrictMode.getVmPolicy()
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        windowManager?.defaultDisplay?.getRealSize(point)
        StrictMode.setVmPolicy(oldPolicy)
        return point
    }

    fun dpToPx(context: Context, @Dimension(unit = Dimension.DP) dp: Int): Int {
        // Multiplies by display density and truncates the result, e.g. 600dp at density 2.75 gives
        // 1650px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
    }

    fun getAppVersion(context: Context?): String {
        var versionName = ""
        context?.apply {
            try {
                // The result stays empty when the context is null, the package is not found, or
                // versionName is null.
                versionName =
                    packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                /* ignored */
            }
        }
        return versionName
    }

    fun getDeviceType(context: Context?): String {
        if (context == null) return "mobile"

        val mPoint = getPoint(context)
        // A device counts as a tablet when its shorter real screen side is at least 600dp in
        // pixels; e.g. at density 2.0 that is 1200px.
        return if (mPoint.x.coerceAtMost(mPoint.y) >= dpToPx(context, 600)) "tablet" else "mobile"
    }

    /**
     * Tries three sources in order: the first line of /proc/self/cmdline, then the running-process
     * entry whose pid matches this one, then applicationInfo.processName.
     */
    fun getProcessName(context: Context): String? {
        val file = File("/proc/self/cmdline")
        if (file.exists() && !file.isDirectory) {
            var reader: BufferedReader? = null
            try {
                reader = BufferedReader(InputStreamReader(FileInputStream(file)))
                val name = reader.readLine()
                // Trimming every char at or below ' ' removes the trailing NUL bytes of /proc
                // cmdline entries as well as any whitespace.
                if (!TextUtils.isEmpty(name)) return name.trim { it <= ' ' }
            } catch (ignore: Exception) {
                /* ignore */
            } finally {
                // Errors from reading or closing are ignored, and control falls through to the
                // next source.
                try {
                    reader?.close()
                } catch (ignore: Exception) { }
            }
        }
        run {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // This list can be null or lack this pid. In either case the applicationInfo fallback
            // below is used.
            val processInfoList = activityManager.runningAppProcesses
            if (processInfoList != null) {
                for (processInfo in processInfoList) {
                    if (processInfo.pid == android.os.Process.myPid()) {
                        val name: CharSequence = processInfo.processName
                        return name.trim { it <= ' ' }.toString()
                    }
                }
            }
        }
        return context.applicationInfo.processName
    }

    fun getWindowHeight(context: Context?) =
        context?.resources?.displayMetrics?.heightPixels

    fun getWindowWidth(context: Context?) =
        context?.resources?.displayMetrics?.widthPixels

    /**
     * Raw offset from UTC in milliseconds, without daylight saving, e.g. 28,800,000 for UTC+8.
     */
    fun getZoneOffset() = Calendar.getInstance().get(Calendar.ZONE_OFFSET)

    fun isInternetAvailable(context: Context?): Boolean {
        return (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { connectivityManager ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val networkInfo = connectivityManager.activeNetwork ?: return false
                val networkCapabilities = connectivityManager.getNetworkCapabilities(networkInfo) ?: return false
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            } else {
                @Suppress("DEPRECATION")
                val networkInfo = connectivityManager.activeNetworkInfo
                // On older APIs, the deprecated activeNetworkInfo connected flag decides. A
                // missing ConnectivityManager gives false.
                networkInfo?.isConnected == true
            }
        } ?: false
    }
}
