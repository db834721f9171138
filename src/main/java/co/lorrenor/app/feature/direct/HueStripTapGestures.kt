package co.lorrenor.app.feature.direct

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** The hue strip: tap to pick a hue from the x position (0..360). */
suspend fun PointerInputScope.hueStripTapGestures(onHue: (Float) -> Unit) {
    // Clamping pins taps beyond either edge to 0 or 360; a tap at half width gives 180.
    detectTapGestures { pos -> onHue((pos.x / size.width).coerceIn(0f, 1f) * 360f) }
}
