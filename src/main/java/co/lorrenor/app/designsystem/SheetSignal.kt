package co.lorrenor.app.designsystem

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Count of sheets currently open; never drops below zero.
 */
class SheetSignal {
    var openCount by mutableIntStateOf(0)
        private set

    val anyOpen: Boolean get() = openCount > 0

    fun open() {
        openCount += 1
    }

    fun close() {
        // An unmatched close clamps at zero, so anyOpen cannot be skewed by extra closes.
        openCount = (openCount - 1).coerceAtLeast(0)
    }
}
