package com.dralanix.uniwebview

import android.app.Activity

/**
 * The plug-in's public Open Measurement entry points, called by its host as Java statics; each
 * hands on to [OMIDAdsManager.instance].
 */
object OMIDAdsBridge {
    @JvmStatic
    fun initializeOMSDK(activity: Activity, jsonSettings: String, omidJSServiceContent: String) =
        OMIDAdsManager.instance.initializeOMSDK(activity, jsonSettings, omidJSServiceContent)

    @JvmStatic
    fun initSession(resourceUrl: String) = OMIDAdsManager.instance.initSession(resourceUrl)

    @JvmStatic
    fun startImpression(resourceUrl: String) = OMIDAdsManager.instance.startImpression(resourceUrl)

    @JvmStatic
    fun stopImpression(resourceUrl: String) = OMIDAdsManager.instance.stopImpression(resourceUrl)
}
