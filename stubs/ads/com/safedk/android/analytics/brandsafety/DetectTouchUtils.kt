// STAND-IN: the touch hook that a brand-safety tool's build-time instrumentation leaves in ad views
// (NativeBannerImpl, VideoContainer). That tool is not served by any registry; this stand-in only
// lets the views' touch dispatch run, and reports nothing.
package com.safedk.android.analytics.brandsafety

import android.view.MotionEvent
import android.view.View

object DetectTouchUtils {
    @JvmStatic
    fun viewOnTouch(sdkPackage: String, view: View, event: MotionEvent?) {}
}
