/*
 * Turns the removal of a lifecycle observer into a Compose DisposableEffect result, so disposing
 * the effect detaches the observer from its owner's lifecycle.
 */
package com.garteren.onroad.ui.client

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// ─── Lifecycle observer ────────────────────────────────────────────────────────

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
