package co.lorrenor.app.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Values are ARGB hex. The first byte is alpha, so 0xFF means fully opaque.
 */
object FpColor {
    // Brand
    val brandRed = Color(0xFFFF304F)
    val brandBlue = Color(0xFF2F7BFF)
    val onlineGreen = Color(0xFF22C55E)
    val imdbGold = Color(0xFFF5C518)

    // Dark palette
    val bgDark = Color(0xFF0A0C10)
    val bgDeep = Color(0xFF060810)
    val textPrimaryDark = Color(0xFFF8FAFC)
    val textSecondaryDark = Color(0xFFB6C2D1)

    // Light palette
    val bgLight = Color(0xFFF4F6FA)
    val textPrimaryLight = Color(0xFF14151A)
    val textSecondaryLight = Color(0xFF5B6472)

    // Glass layers
    val glassFill = Color(0x0EFFFFFF)
    /**
     * An alpha of 0x13 is 19/255, about 7.5% white, which is only slightly above glassFill's 5.5%.
     */
    val glassFillStrong = Color(0x13FFFFFF)

    val glassBorder = Color(0x1FFFFFFF)

    /**
     * An alpha of 0x38 is 56/255, about 22%, over a near-black tint.
     */
    val glassWell = Color(0x38020610)

    // Translucent blue accent glass
    val accentGlassFill = Color(0x212F7BFF)
    /**
     * Uses a lighter blue than brandBlue, at an alpha of 0x47, about 28%.
     */
    val accentGlassBorder = Color(0x4757A1FF)

    // Crown metal gradients
    val crownGold = listOf(Color(0xFFFFF4C7), Color(0xFFFFC84F), Color(0xFFA86F0C))
    val crownSilver = listOf(Color(0xFFF4F8FF), Color(0xFFC2D0E4), Color(0xFF7F93AD))

    // Heart gradient
    val heartGradient = listOf(Color(0xFFFF8FA0), Color(0xFFFF4D67), Color(0xFFE83250))
}
