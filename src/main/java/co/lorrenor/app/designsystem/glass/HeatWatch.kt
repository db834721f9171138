package co.lorrenor.app.designsystem.glass

import android.os.PowerManager

/** Listens for thermal status changes on [PowerManager]. */
internal object HeatWatch {

    /** Subscribes and returns the unsubscribe. */
    fun start(power: PowerManager, onChange: () -> Unit): () -> Unit {
        // The same listener instance is captured so the returned lambda removes exactly what was
        // added.
        val listener = PowerManager.OnThermalStatusChangedListener { onChange() }
        power.addThermalStatusListener(listener)
        return { power.removeThermalStatusListener(listener) }
    }
}
