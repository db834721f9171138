package co.lorrenor.app.feature.direct

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag along the row to pick a 0..1 value from the x position, reversed when [rtl] is set.
 */
suspend fun PointerInputScope.sliderRowDragGestures(onValue: (Float) -> Unit, rtl: Boolean) {
    detectHorizontalDragGestures { change, _ ->
        val f = (change.position.x / size.width).coerceIn(0f, 1f)
        // The value comes from the absolute position rather than the drag delta, so overshoot
        // clamps to 0 or 1 before the rtl flip.
        onValue(if (rtl) 1f - f else f)
    }
}
