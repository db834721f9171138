package co.lorrenor.app.feature.direct

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap anywhere on the row to pick a 0..1 value from the x position, reversed when [rtl] is set.
 */
suspend fun PointerInputScope.sliderRowTapGestures(onValue: (Float) -> Unit, rtl: Boolean) {
    detectTapGestures { pos ->
        val f = (pos.x / size.width).coerceIn(0f, 1f)
        // The value is mirrored when rtl is set, so a tap at a quarter of the width yields 0.75.
        onValue(if (rtl) 1f - f else f)
    }
}
