package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

public fun utcNowEpochMillis(): Long = System.currentTimeMillis()

/**
 * Lets Compose content run in a plain Activity: once attached, the view's window gets the
 * lifecycle and saved-state owners that only a ComponentActivity provides.
 */
internal fun View.applyVanillaActivityAndJetpackComposeCompatibility() {
    addOnAttachStateChangeListener(ViewOnAttachStateChangeListener)
    // A view that is already attached gets no further attach callback, so the owners are set at
    // once.
    if (isAttachedToWindow) trySetViewTreeLifecycleOwnerAndSavedStateRegistryController(this)
}

/**
 * Sets a resumed lifecycle owner on the window's root view unless it already has one.
 */
internal fun trySetViewTreeLifecycleOwnerAndSavedStateRegistryController(view: View) {
    val root = view.rootView
    // An existing owner, such as a ComponentActivity's, is kept, and only a window with none gets
    // a ResumedOwner.
    if (root.findViewTreeLifecycleOwner() != null) return
    val owner = ResumedOwner()
    root.setViewTreeLifecycleOwner(owner)
    root.setViewTreeSavedStateRegistryOwner(owner)
}

private class ResumedOwner : SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val controller = SavedStateRegistryController.create(this)

    init {
        // performRestore must run while the lifecycle is still INITIALIZED, so it has to come
        // before the move to RESUMED. Null means there is no saved state to restore.
        controller.performRestore(null)
        registry.currentState = Lifecycle.State.RESUMED
    }

    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = controller.savedStateRegistry
}

/**
 * Sends whether [view] is attached to a window, now and on each change, until the scope closes.
 */
internal suspend fun collectLatestIsAttachedWindow(scope: ProducerScope<Boolean>, view: View) {
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            scope.trySend(true)
        }

        override fun onViewDetachedFromWindow(v: View) {
            scope.trySend(false)
        }
    }
    // The current state is sent first, so collectors get a value even if the view never attaches
    // or detaches.
    scope.trySend(view.isAttachedToWindow)
    view.addOnAttachStateChangeListener(listener)
    // This suspends until the scope closes, then removes the listener so the view no longer holds
    // it.
    scope.awaitClose { view.removeOnAttachStateChangeListener(listener) }
}

/**
 * Only the latest value is kept, repeats are dropped (true, true gives one true), and upstream
 * runs on the main thread, where the view listeners are added.
 */
internal fun <T> Flow<T>.conflateDistinctMain(): Flow<T> = conflate().distinctUntilChanged().flowOn(Dispatchers.Main)
