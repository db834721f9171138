package co.lorrenor.app.feature.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverRemovalEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Without this the observer keeps getting this owner's lifecycle events after disposal.
     */
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
