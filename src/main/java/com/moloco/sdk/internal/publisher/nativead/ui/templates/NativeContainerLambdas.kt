package com.moloco.sdk.internal.publisher.nativead.ui.templates

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * Renders the container with the sponsored label on and no-op callbacks. The two Text children give one
 * long line and one short line so both lengths can be seen inside it.
 */
private val lambda2: @Composable () -> Unit = {
    NativeContainer(
        showSponsoredLabel = true,
        privacyOnClick = {},
        containerOnClick = {},
        content = {
            Text(text = """
    adfd as aass asdsa dasd asasd a ds asd s
""".trimIndent())
            Text(text = """
    adfd 
""".trimIndent())
        }
    )
}
