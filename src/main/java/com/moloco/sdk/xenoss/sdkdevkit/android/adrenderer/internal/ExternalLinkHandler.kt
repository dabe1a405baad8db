package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.moloco.sdk.internal.MolocoLogger

/**
 * Opens an ad's link outside the app.
 */
public interface ExternalLinkHandler {
    public operator fun invoke(url: String)
}

public fun ExternalLinkHandler(context: Context): ExternalLinkHandler = ExternalLinkHandlerImpl(context)

private class ExternalLinkHandlerImpl(private val context: Context) : ExternalLinkHandler {
    override fun invoke(url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, and
            // starting an activity from any other context without it throws.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // Only a link that no installed app can open is caught; it is logged and dropped, so
            // the caller gets no error.
            MolocoLogger.warn("ExternalLinkHandler", "No activity opens $url")
        }
    }
}

/**
 * The end card shown after an ad; it can be closed after [closeDelaySeconds].
 */
public class DEC(public val closeDelaySeconds: UInt?)
