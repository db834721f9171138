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
    val Bg = Color(0xFF0A0C10)
    val Surface = Color(0xFF12151B)
    val Line = Color(0x17FFFFFF)             // rgba(255,255,255,.09)
    val Well = Color(0x0BFFFFFF)
    val WellLine = Color(0x1CFFFFFF)
    val WellFocus = Color(0x0FFFFFFF)

    val Text = Color(0xFFF4F6F8)             // off-white
    val Dim = Color(0x9EFFFFFF)
    val Faint = Color(0x61FFFFFF)

    // The gradient stops.
    val Amber = Color(0xFFFFB347)
    val Coral = Color(0xFFFF7A45)
    val Rose = Color(0xFFFF4D7B)
    val Magenta = Color(0xFFE02E8A)
    /**
     * Offset.Infinite resolves to the bounds being drawn, so the gradient spans whatever size it
     * fills.
     */
    val Gradient = Brush.linearGradient(
        0f to Amber, 0.34f to Coral, 0.68f to Rose, 1f to Magenta,
        start = Offset.Zero, end = Offset.Infinite // top-left to bottom-right
    )

    val Danger = Color(0xFFFF5C70)
    val DangerText = Color(0xFFFF8291)
    val Good = Color(0xFF43D17C)
    val GoodText = Color(0xFF7EE2A8)
    val Mid = Color(0xFF9ED75A)

    // Ease-out cubic.
    val Ease = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

    const val Fast = 200
    const val Med = 320

    val FieldShape = RoundedCornerShape(16.dp)
    val OtpShape = RoundedCornerShape(14.dp)

    // Ring colours for the focused and error field states.
    val FocusRing = Color(0x24FF7A45)
    val ErrorRing = Color(0x1CFF5C70)

    // Border colours for the field states.
    val FocusBorder = Color(0xB3FF7A45)
    /**
     * These are literal copies of Coral, Danger and Amber RGB, so change them together with those
     * colours.
     */
    val ErrorBorder = Color(0xBFFF5C70)
    val FilledBorder = Color(0x73FFB347)
}
