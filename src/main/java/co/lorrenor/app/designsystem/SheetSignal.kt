package co.lorrenor.app.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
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

// Falls back to a fresh, unshared SheetSignal when none has been provided above.
val LocalSheetSignal = compositionLocalOf { SheetSignal() }

/**
 * Marks the calling view as an open sheet on [LocalSheetSignal] while it is composed, and
 * releases that hold when the view leaves composition.
 */
@Composable
fun RegisterSheet() {
    // Read once here so the dispose block closes the same signal instance that was opened, even if
    // the provided signal later changes.
    val signal = LocalSheetSignal.current
    // Keyed on Unit, so recomposition never re-opens; open and close pair exactly once per stay in
    // composition.
    DisposableEffect(Unit) {
        signal.open()
        onDispose { signal.close() }
    }
}
