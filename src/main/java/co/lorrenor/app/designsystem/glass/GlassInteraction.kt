package co.lorrenor.app.designsystem.glass

import androidx.compose.ui.geometry.Offset

/**
 * What the glass reads off a touch interaction.
 */
interface GlassInteraction {
    /** How far the glow has progressed. */
    val glowProgress: Float

    /** How far the press has progressed. */
    val pressProgress: Float

    /** Where the touch is. */
    val touchPoint: Offset
}
