/*
 * Stateless listener that, on every window attach, tries to set the view tree's lifecycle owner
 * and saved-state registry; detach is ignored.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View

internal object ViewOnAttachStateChangeListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        trySetViewTreeLifecycleOwnerAndSavedStateRegistryController(v)
    }

    override fun onViewDetachedFromWindow(v: View) {
        // no-op.
    }
}
