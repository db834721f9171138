/*
 * Defines a dark and a light set of colour tokens and exposes whichever is active through a static
 * composition local. Every getter in FpTheme reads LocalFpScheme.current at composition time, so a
 * token resolves against the scheme provided by the nearest ancestor, or against FpDarkScheme when
 * no provider exists. Both schemes fill the same FpScheme fields, so swapping the provided scheme
 * changes every token together. panelOf and FpMuted are shortcuts that use the same lookup.
 */
package co.lorrenor.app.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Composition-time access to the tokens of the active [FpScheme], as provided
 * through [LocalFpScheme].
 */
object FpTheme {
    /**
     * The whole active scheme, for callers that pass it on or need several tokens at once; the
     * per-token getters below go through it, so they all see the same provided value.
     */
    val colors: FpScheme
        @Composable @ReadOnlyComposable get() = LocalFpScheme.current

    /** Whether the active scheme is the light theme. */
    val isLight: Boolean
        @Composable @ReadOnlyComposable get() = LocalFpScheme.current.isLight
    /**
     * Each token getter resolves on every read rather than caching, so a composable placed outside
     * any provider gets the value from the default dark scheme.
     */
    val surfaceGhost: Color @Composable @ReadOnlyComposable get() = colors.surfaceGhost
    val surface1: Color @Composable @ReadOnlyComposable get() = colors.surface1
    /**
     * From here the getters omit the Color type, so Kotlin infers each one from the matching
     * FpScheme property.
     */
    val surface2 @Composable @ReadOnlyComposable get() = colors.surface2
    val surface3 @Composable @ReadOnlyComposable get() = colors.surface3
    val surface4 @Composable @ReadOnlyComposable get() = colors.surface4
    val surface5 @Composable @ReadOnlyComposable get() = colors.surface5
    val surface6 @Composable @ReadOnlyComposable get() = colors.surface6
    val panel @Composable @ReadOnlyComposable get() = colors.panel
    val panelRaised @Composable @ReadOnlyComposable get() = colors.panelRaised
    val well @Composable @ReadOnlyComposable get() = colors.well
    val wellStrong @Composable @ReadOnlyComposable get() = colors.wellStrong
    val hairlineFaint @Composable @ReadOnlyComposable get() = colors.hairlineFaint
    val hairline @Composable @ReadOnlyComposable get() = colors.hairline
    val hairlineStrong @Composable @ReadOnlyComposable get() = colors.hairlineStrong
    val hairlineHeavy @Composable @ReadOnlyComposable get() = colors.hairlineHeavy
    val specular @Composable @ReadOnlyComposable get() = colors.specular
    val specularStrong @Composable @ReadOnlyComposable get() = colors.specularStrong
    val text @Composable @ReadOnlyComposable get() = colors.text
    val textSoft @Composable @ReadOnlyComposable get() = colors.textSoft
    val textMuted @Composable @ReadOnlyComposable get() = colors.textMuted
    val textFaint @Composable @ReadOnlyComposable get() = colors.textFaint
    val textOnMedia @Composable @ReadOnlyComposable get() = colors.textOnMedia
    val accent @Composable @ReadOnlyComposable get() = colors.accent
    val accentText @Composable @ReadOnlyComposable get() = colors.accentText
    val accentFill @Composable @ReadOnlyComposable get() = colors.accentFill
    val accentBorder @Composable @ReadOnlyComposable get() = colors.accentBorder
    val danger @Composable @ReadOnlyComposable get() = colors.danger
    val success @Composable @ReadOnlyComposable get() = colors.success
    val warn @Composable @ReadOnlyComposable get() = colors.warn
    val gold @Composable @ReadOnlyComposable get() = colors.gold
    val scrim @Composable @ReadOnlyComposable get() = colors.scrim
}

/**
 * Also the default value of LocalFpScheme. Its surface tokens share one base colour and differ
 * only in alpha, so they tint whatever lies behind them instead of hiding it.
 */
val FpDarkScheme = FpScheme(
    isLight = false,
    // structure
    surfaceGhost = Color(0x0AFFFFFF), surface1 = Color(0x0EFFFFFF), surface2 = Color(0x12FFFFFF),
    surface3 = Color(0x14FFFFFF), surface4 = Color(0x1AFFFFFF), surface5 = Color(0x24FFFFFF),
    surface6 = Color(0x33FFFFFF),
    panel = Color(0xF20D1420), panelRaised = Color(0xFF131B29),
    well = Color(0x38020610), wellStrong = Color(0x59000000),
    // outline
    hairlineFaint = Color(0x14FFFFFF), hairline = Color(0x1FFFFFFF), hairlineStrong = Color(0x2EFFFFFF),
    hairlineHeavy = Color(0x66FFFFFF), specular = Color(0x0DFFFFFF), specularStrong = Color(0x24FFFFFF),
    // text
    text = Color(0xFFF8FAFC), textSoft = Color(0xFFB6C2D1), textMuted = Color(0xFF8B94A6), textFaint = Color(0x66FFFFFF),
    // text over media: white in both themes
    textOnMedia = Color.White,
    // accent
    accent = Color(0xFF2F7BFF), accentText = Color(0xFFDCE8FF), accentFill = Color(0x212F7BFF),
    accentBorder = Color(0x4757A1FF),
    // semantic
    danger = Color(0xFFFF304F), success = Color(0xFF22C55E), warn = Color(0xFFFFB020),
    gold = Color(0xFFF5C518),
    // scrim: the same value in both themes
    scrim = Color(0xB3060810),
)

/**
 * Must set every FpScheme field, just as the dark scheme does. textOnMedia and scrim hold the same
 * values as in FpDarkScheme, so those two tokens look identical in both themes.
 */
val FpLightScheme = FpScheme(
    isLight = true,
    // light surfaces: white glass stacked weaker->stronger
    surfaceGhost = Color(0x70FFFFFF), surface1 = Color(0x94FFFFFF),
    surface2 = Color(0xA8FFFFFF), surface3 = Color(0xBDFFFFFF),
    surface4 = Color(0xD1FFFFFF), surface5 = Color(0xE6FFFFFF),
    surface6 = Color(0xFFFFFFFF),
    // sheet panels
    panel = Color(0xFFFFFFFF), panelRaised = Color(0xFFFFFFFF),
    well = Color(0x0D0F172A), wellStrong = Color(0x140F172A),
    // light strokes
    hairlineFaint = Color(0x0F0F172A), hairline = Color(0x1A0F172A),
    hairlineStrong = Color(0x240F172A), hairlineHeavy = Color(0x330F172A),
    specular = Color(0xD9FFFFFF), specularStrong = Color(0xF2FFFFFF),
    // light text
    text = Color(0xFF10131A), textSoft = Color(0xFF4A5566), textMuted = Color(0xFF64707F),
    textFaint = Color(0xFF8B95A4),
    // text over media: white in both themes
    textOnMedia = Color.White,
    // light accent
    accent = Color(0xFF1D63E6), accentText = Color(0xFF14448F), accentFill = Color(0x1F2F7BFF),
    accentBorder = Color(0x521D63E6),
    // light semantic
    danger = Color(0xFFD81F3D), success = Color(0xFF12833F), warn = Color(0xFFA15C00),
    gold = Color(0xFF856300),
    // scrim: the same value as in FpDarkScheme
    scrim = Color(0xB3060810),
)

/**
 * Static, so reads are not tracked individually: providing a different scheme recomposes the whole
 * content under the provider, which suits a value that changes rarely. Content with no provider
 * above it falls back to FpDarkScheme.
 */
val LocalFpScheme = staticCompositionLocalOf { FpDarkScheme }

/**
 * Returns the active scheme's `panel` color when the light theme is active,
 * and [fallback] otherwise.
 */
@Composable
@ReadOnlyComposable
fun panelOf(fallback: Color): Color =
    if (LocalFpScheme.current.isLight) LocalFpScheme.current.panel else fallback

/** Muted text and glyph colour of the active scheme; the same as [FpTheme.textMuted]. */
val FpMuted: Color
    /**
     * Goes through FpTheme.textMuted, so it follows the provided scheme: under a light provider it
     * yields FpLightScheme.textMuted, and with no provider it yields FpDarkScheme.textMuted.
     */
    @Composable @ReadOnlyComposable get() = FpTheme.textMuted
