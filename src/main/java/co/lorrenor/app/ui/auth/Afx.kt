package co.lorrenor.app.ui.auth

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Surfaces, hairlines, ink ramp for the auth screens.
object Afx {
    /**
     * Colours are ARGB hex, so the first byte is alpha. For example, 0x17 is 23/255, about 9%.
     */
    val bg = Color(0xFF0A0C10)
    val surface = Color(0xFF12151B)
    val line = Color(0x17FFFFFF)             // rgba(255,255,255,.09)
    val well = Color(0x0BFFFFFF)
    val wellLine = Color(0x1CFFFFFF)
    val wellFocus = Color(0x0FFFFFFF)

    val text = Color(0xFFF4F6F8)             // off-white
    val dim = Color(0x9EFFFFFF)
    val faint = Color(0x61FFFFFF)

    // The gradient stops.
    val amber = Color(0xFFFFB347)
    val coral = Color(0xFFFF7A45)
    val rose = Color(0xFFFF4D7B)
    val magenta = Color(0xFFE02E8A)
    /**
     * Offset.Infinite resolves to the bounds being drawn, so the gradient spans whatever size it
     * fills.
     */
    val gradient = Brush.linearGradient(
        0f to amber, 0.34f to coral, 0.68f to rose, 1f to magenta,
        start = Offset.Zero, end = Offset.Infinite // top-left to bottom-right
    )

    val danger = Color(0xFFFF5C70)
    val dangerText = Color(0xFFFF8291)
    val good = Color(0xFF43D17C)
    val goodText = Color(0xFF7EE2A8)
    val mid = Color(0xFF9ED75A)

    // Ease-out cubic.
    val ease = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

    const val fast = 200
    const val med = 320

    val fieldShape = RoundedCornerShape(16.dp)
    val otpShape = RoundedCornerShape(14.dp)

    // Ring colours for the focused and error field states.
    val focusRing = Color(0x24FF7A45)
    val errorRing = Color(0x1CFF5C70)

    // Border colours for the field states.
    val focusBorder = Color(0xB3FF7A45)
    /**
     * These are literal copies of Coral, Danger and Amber RGB, so change them together with those
     * colours.
     */
    val errorBorder = Color(0xBFFF5C70)
    val filledBorder = Color(0x73FFB347)
}
