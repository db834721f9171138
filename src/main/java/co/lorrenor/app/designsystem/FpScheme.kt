package co.lorrenor.app.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic colour tokens for both themes.
 */
@Immutable
data class FpScheme(
    val isLight: Boolean,
    // surfaces
    val surfaceGhost: Color,
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    val surface4: Color,
    val surface5: Color,
    val surface6: Color,
    // panel / well
    val panel: Color,
    val panelRaised: Color,
    val well: Color,
    val wellStrong: Color,
    // hairlines
    val hairlineFaint: Color,
    val hairline: Color,
    val hairlineStrong: Color,
    val hairlineHeavy: Color,
    // specular highlights
    val specular: Color,
    val specularStrong: Color,
    // text
    val text: Color,
    val textSoft: Color,
    val textMuted: Color,
    val textFaint: Color,
    val textOnMedia: Color,
    // accents
    val accent: Color,
    val accentText: Color,
    val accentFill: Color,
    val accentBorder: Color,
    val danger: Color,
    val success: Color,
    val warn: Color,
    val gold: Color,
    // scrim
    val scrim: Color,
)
