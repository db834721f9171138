package co.lorrenor.app.feature.direct

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** The hue strip: drag to pick a hue from the x position (0..360). */
suspend fun PointerInputScope.hueStripDragGestures(onHue: (Float) -> Unit) {
    // Only the absolute pointer position is used, not the drag amount, so overshooting drags pin
    // at 0 or 360.
    detectHorizontalDragGestures { change, _ ->
        onHue((change.position.x / size.width).coerceIn(0f, 1f) * 360f)
    }
}
