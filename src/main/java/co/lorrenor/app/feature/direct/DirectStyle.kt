package co.lorrenor.app.feature.direct

import androidx.compose.ui.graphics.Color

/**
 * A user's chosen chat-bubble style. The actual fills and borders are derived from the hue,
 * saturation and lightness values together with [bubbleOpacity].
 *
 * @property mineHue 0..360; the own-bubble base color.
 * @property theirHue 0..360 family for other people's bubbles, or `-1` meaning neutral (default).
 * @property bubbleOpacity bubble opacity in percent.
 * @property corner bubble corner radius.
 * @property fontScale font size multiplier.
 * @property mirrored whether the bubble layout is flipped.
 */
data class DirectStyle(
    val mirrored: Boolean = false,
    val mineHue: Float = 340f,
    val mineSaturation: Float = 0.72f,
    val mineLightness: Float = 0.58f,
    val theirHue: Float = -1f,
    val theirSaturation: Float = 0.35f,
    val theirLightness: Float = 0.45f,
    val bubbleOpacity: Int = 30,
    val corner: Int = 18,
    val fontScale: Float = 1f,
) {
    /**
     * Percent becomes alpha, so the default 30 gives 0.30.
     */
    val mineFill: Color get() = hsl(mineHue, mineSaturation, mineLightness, bubbleOpacity / 100f)
    /**
     * The border is 25 points more opaque than the fill, capped at 100: 30 gives 0.55, and 90
     * gives 1.0.
     */
    val mineBorder: Color get() = hsl(mineHue, mineSaturation, mineLightness, ((bubbleOpacity + 25).coerceAtMost(100) / 100f))
    /**
     * Any negative hue, not just -1, selects the fixed neutral fill and ignores bubbleOpacity.
     * Otherwise alpha is 70% of the percent, so 30 gives 0.21.
     */
    val theirFill: Color
        get() = if (theirHue < 0f) Color(0x14FFFFFF) // faint neutral white
        else hsl(theirHue, theirSaturation, theirLightness, (bubbleOpacity * 0.7f) / 100f)
    /**
     * The border is 10 points above the percent, capped at 100, so 30 gives 0.40.
     */
    val theirBorder: Color
        get() = if (theirHue < 0f) Color(0x1FFFFFFF)
        else hsl(theirHue, theirSaturation, theirLightness, ((bubbleOpacity + 10).coerceAtMost(100) / 100f))

    /**
     * Presets set only the own-bubble color, so theirHue stays -1 and other bubbles stay neutral.
     */
    companion object {
        // A few quick color-family presets.
        val PRESETS: List<Pair<String, DirectStyle>> = listOf(
            "برند" to DirectStyle(mineHue = 340f, mineSaturation = 0.72f, mineLightness = 0.58f),
            "غروب" to DirectStyle(mineHue = 22f, mineSaturation = 0.80f, mineLightness = 0.55f),
            "اقیانوس" to DirectStyle(mineHue = 205f, mineSaturation = 0.70f, mineLightness = 0.55f),
            "جنگل" to DirectStyle(mineHue = 150f, mineSaturation = 0.55f, mineLightness = 0.45f),
            "بنفشه" to DirectStyle(mineHue = 275f, mineSaturation = 0.60f, mineLightness = 0.58f),
            "خاکستری" to DirectStyle(mineHue = 220f, mineSaturation = 0.10f, mineLightness = 0.60f),
        )
    }
}
