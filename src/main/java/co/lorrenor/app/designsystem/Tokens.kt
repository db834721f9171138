package co.lorrenor.app.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import co.lorrenor.app.R

/**
 * Material shapes, typography and color schemes built from the LorreNor design tokens
 * ([FpColor], [FpRadius]) so stock components (Button, Snackbar, …) match the brand.
 */

// Poster aspect ratio (width / height, 2:3).
const val FpPosterRatio = 0.6666667f

// ============================================================================
// FpShapes, typography, theme
// ============================================================================

val FpShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small      = RoundedCornerShape(FpRadius.sm),
    medium     = RoundedCornerShape(FpRadius.md),
    large      = RoundedCornerShape(FpRadius.lg),
    extraLarge = RoundedCornerShape(FpRadius.lg),
)

// ============================================================================
// Font — single shipped family, iRANSansX
// ============================================================================

val fpFontFamily = FontFamily(
    Font(R.font.iransansx_regular)
)

// ============================================================================
// Material ColorSchemes — derived from canonical tokens so platform-default
// widgets share the brand.
//
// We derive (not replace) so that any unmapped Material role still has a sane default.
// ============================================================================

private val DarkColors = darkColorScheme(
    primary             = FpColor.brandRed,
    onPrimary           = Color.White,
    secondary           = FpColor.brandBlue,
    onSecondary         = Color.White,
    secondaryContainer  = FpColor.accentGlassFill,
    onSecondaryContainer = Color(0xFFDCE8FF),
    background          = FpColor.bgDark,
    onBackground        = FpColor.textPrimaryDark,
    surface             = Color(0xFF13161D),
    onSurface           = FpColor.textPrimaryDark,
    surfaceVariant      = Color(0xFF1C202A),
    onSurfaceVariant    = FpColor.textSecondaryDark,
    error               = FpColor.brandRed,
    outline             = FpColor.glassBorder,
)

/**
 * Unlike DarkColors, error and onSecondary are not set here, so they keep the lightColorScheme
 * defaults instead of brand colors.
 */
private val LightColors = lightColorScheme(
    primary             = FpColor.brandRed,
    onPrimary           = Color.White,
    secondary           = FpColor.brandBlue,
    secondaryContainer  = Color(0xFFDCE8FF),
    onSecondaryContainer = Color(0xFF1B3A66),
    background          = FpColor.bgLight,
    onBackground        = FpColor.textPrimaryLight,
    surface             = Color.White,
    onSurface           = FpColor.textPrimaryLight,
    surfaceVariant      = Color(0xFFE9EDF4),
    onSurfaceVariant    = FpColor.textSecondaryLight,
    outline             = Color(0x14000000),
)

// ============================================================================
// LorreNor typography scale
// ============================================================================

private fun fpTypography(): Typography {
    // Material's stock scale supplies every size, weight, line height and letter spacing; only the
    // font family is swapped in below.
    val defaults = Typography()
    // This family holds a single regular Font, so styles asking for other weights all resolve to
    // that one file.
    val family = fpFontFamily
    // A new Typography is built on each call; nothing is cached between calls.
    return Typography(
        displayLarge   = defaults.displayLarge.copy(fontFamily = family),
        displayMedium  = defaults.displayMedium.copy(fontFamily = family),
        displaySmall   = defaults.displaySmall.copy(fontFamily = family),
        headlineLarge  = defaults.headlineLarge.copy(fontFamily = family),
        headlineMedium = defaults.headlineMedium.copy(fontFamily = family),
        headlineSmall  = defaults.headlineSmall.copy(fontFamily = family),
        titleLarge     = defaults.titleLarge.copy(fontFamily = family),
        titleMedium    = defaults.titleMedium.copy(fontFamily = family),
        titleSmall     = defaults.titleSmall.copy(fontFamily = family),
        bodyLarge      = defaults.bodyLarge.copy(fontFamily = family),
        bodyMedium     = defaults.bodyMedium.copy(fontFamily = family),
        bodySmall      = defaults.bodySmall.copy(fontFamily = family),
        labelLarge     = defaults.labelLarge.copy(fontFamily = family),
        labelMedium    = defaults.labelMedium.copy(fontFamily = family),
        labelSmall     = defaults.labelSmall.copy(fontFamily = family),
    )
}

/**
 * darkTheme defaults to true rather than the system setting, so callers wanting to follow the
 * device must pass that value themselves.
 */
@Composable
fun LorreNorTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Expose the canonical FpScheme via CompositionLocal AND wrap Material3 so its
    // colors, shapes and typography match the brand.
    CompositionLocalProvider(LocalFpScheme provides if (darkTheme) FpDarkScheme else FpLightScheme) {
        // Both the FpScheme local and this Material scheme are chosen from the same darkTheme
        // flag, which keeps custom tokens and stock components on the same palette. MaterialTheme
        // is nested inside the provider, so content sees both.
        androidx.compose.material3.MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            shapes      = FpShapes,
            typography  = fpTypography(),
            content     = content,
        )
    }
}

// ============================================================================
// Ambient background — three radial glows over a vertical gradient.
// Apply to the root screen container.
// ============================================================================

/**
 * Paints the ambient app background for the active theme.
 *
 *  - **Dark:** deep fill with a vertical gradient (brighter top) and blue, red and
 *    pink radial glows.
 *  - **Light:** pale fill with a soft vertical wash and lower-alpha blue, red and
 *    pink radial glows.
 */
fun Modifier.ambientBackground(dark: Boolean): Modifier =
    if (dark) background(FpColor.bgDeep)
        // Vertical: brighter top -> bgDeep bottom
        .background(Brush.verticalGradient(
            0.0f to Color(0xFF0B0E14),
            1.0f to FpColor.bgDeep))
        // Upper-right blue glow
        .background(Brush.radialGradient(
            listOf(Color(0x232F7BFF), Color.Transparent),
            center = Offset(1100f, 120f), radius = 1150f))
        // Lower-left red glow
        .background(Brush.radialGradient(
            listOf(Color(0x14FF304F), Color.Transparent),
            center = Offset(120f, 2100f), radius = 1150f))
        // Lower-right pink glow
        .background(Brush.radialGradient(
            listOf(Color(0x0FBA62AC), Color.Transparent),
            center = Offset(950f, 1700f), radius = 850f))
    else background(Color(0xFFF2F5FA))
        // Faint vertical wash off the pale fill
        .background(Brush.verticalGradient(
            0.0f to Color.White,
            1.0f to Color(0xFFE8EDF5)))
        // Upper-right blue glow
        .background(Brush.radialGradient(
            listOf(Color(0x142F7BFF), Color.Transparent),
            center = Offset(1100f, 120f), radius = 1150f))
        // Lower-left red glow
        .background(Brush.radialGradient(
            listOf(Color(0x0DFF304F), Color.Transparent),
            center = Offset(120f, 2100f), radius = 1150f))
        // Lower-right pink glow
        .background(Brush.radialGradient(
            listOf(Color(0x0FBA62AC), Color.Transparent),
            center = Offset(950f, 1700f), radius = 850f))
