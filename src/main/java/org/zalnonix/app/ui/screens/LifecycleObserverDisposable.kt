/*
 * Cleans up a Compose effect: on disposal it detaches the observer from the lifecycle, then tells
 * the view model the chat is hidden.
 */
package org.zalnonix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.zalnonix.app.ui.AppViewModel

/** Removes the lifecycle observer and clears chat visibility. */
internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val model: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first means no later lifecycle event reaches the observer.
        lifecycle.removeObserver(observer)
        model.setChatVisible(false)
    }
}
