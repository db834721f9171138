package co.lorrenor.app.designsystem

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps on the floating glass sheet without acting on them. */
internal suspend fun PointerInputScope.detectFloatingGlassSheetTaps() {
  // An empty onTap still consumes taps, so they never reach content behind.
  detectTapGestures(onTap = {})
}
