/*
 * Holds one composable lambda that shows the same image address through the small and medium icon
 * composables in a column.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

internal object ComposableSingletonsIconImage {
    internal val lambda_1: @Composable () -> Unit = {
        Column {
            // Sharing one value keeps both sizes loading the same image, so only size and click
            // handling differ: the medium one gets null instead of a handler.
            val url =
                "https://images.unsplash.com/photo-1526547541286-73a7aaa08f2a?ixlib=rb-4.0.3&ixid=M3wxMjA3fDB8MHxleHBsb3JlLWZlZWR8Mnx8fGVufDB8fHx8fA%3D%3D&w=1000&q=80"
            IconImageSmall(
                imageUri = url,
                onClick = {},
            )
            IconImageMedium(
                imageUri = url,
                onClick = null,
            )
        }
    }
}
