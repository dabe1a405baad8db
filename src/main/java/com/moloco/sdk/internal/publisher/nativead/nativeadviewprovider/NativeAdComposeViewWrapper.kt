/*
 * Builds a ComposeView for the given activity. Its content runs inside MaterialTheme and receives
 * a fillMaxSize Modifier, so callers only supply the composable body.
 */
package com.moloco.sdk.internal.publisher.nativead.nativeadviewprovider

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView

/**
 * Keeps the boilerplate required for the compose content rendering in one place.
 */
fun NativeAdComposeViewWrapper(
    activity: Activity,
    content: @Composable (modifier: Modifier) -> Unit
) = ComposeView(activity).apply {
    setContent {
        MaterialTheme {
            // The content must apply this modifier to its root to fill the view.
            content(
                Modifier
                    .fillMaxSize()
            )
        }
    }
}
