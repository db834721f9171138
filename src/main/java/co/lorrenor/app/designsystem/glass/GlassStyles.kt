package co.lorrenor.app.designsystem.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object GlassStyles {
    /**
     * Ink and Navy must stay declared above the styles that use them, because an object's
     * properties initialise in declaration order and an earlier style would read the colour before
     * it is set.
     */
    private val Ink = Color(0xFF0A0F1A)
    private val Navy = Color(0xFF0B1526)

    /**
     * This style, FloatingLens and ClearButton share a 9 dp inner radius and a 5.5 dp rim. They
     * differ mainly in ior (2.5, 1 and 8 dp), shadow and solidFill.
     */
    val RegularButton = GlassStyle(
        innerRadius = 9.dp,
        rimWidth = 5.5.dp,
        tint = 0.03f,
        ior = 2.5.dp,
        disperse = 1.3f,
        rimLightOpacity = 0.62f,
        highlightOpacity = 0.86f,
        bodyOpacity = 0.92f,
        fill = Ink,
        fillOpacity = 0.14f,
        frostOpacity = 0.46f,
        grainOpacity = 0.03f,
        rimDarkOpacity = 0.85f,
        rimDarkSpread = 0.34f,
        rimDarkFalloff = 0.13f,
        rimStroke = 0.75.dp,
        rimSharpness = 2.0f,
        rimStrokeOpacity = 0.2f,
        rimGlowOpacity = 0.3f,
        innerShadowOpacity = 0.1f,
        innerShadowRadius = 4.dp,
        shadowOpacity = 0.06f,
        shadowRadius = 5.dp,
        shadowOffset = 5.dp,
        shadowColor = Color(0x52000000),
        pressScale = 1.1f,
        pressBrighten = 1.3f,
        pressShadowOpacity = 0.06f,
        pressFillOpacity = 0.22f,
        solidFill = Color(0xE0121722),
    )

    /**
     * solidFill is Ink's RGB at alpha 0x70, about 44% (112 / 255). bodyOpacity 0.97 is the highest
     * among the 9 dp styles.
     */
    val FloatingLens = GlassStyle(
        innerRadius = 9.dp,
        rimWidth = 5.5.dp,
        tint = 0.03f,
        ior = 1.dp,
        disperse = 1.12f,
        rimLightOpacity = 0.7f,
        highlightOpacity = 0.88f,
        bodyOpacity = 0.97f,
        fill = Ink,
        fillOpacity = 0.08f,
        frostOpacity = 0.46f,
        grainOpacity = 0.02f,
        rimDarkOpacity = 0.9f,
        rimDarkSpread = 0.36f,
        rimDarkFalloff = 0.14f,
        rimStroke = 0.75.dp,
        rimSharpness = 2.0f,
        rimStrokeOpacity = 0.2f,
        rimGlowOpacity = 0.3f,
        innerShadowOpacity = 0.1f,
        innerShadowRadius = 4.dp,
        shadowOpacity = 0.06f,
        shadowRadius = 5.dp,
        shadowOffset = 4.dp,
        shadowColor = Color(0x47000000),
        pressScale = 1.1f,
        pressBrighten = 1.3f,
        pressShadowOpacity = 0.06f,
        pressFillOpacity = 0.22f,
        solidFill = Color(0x700A0F1A),
        solidBorderOpacity = 0.1f,
    )

    /**
     * pressScale 1.015 grows a bar by 1.5% when pressed, against 10% for the 1.1 button styles.
     * Its 14 dp shadowOffset is the largest here.
     */
    val RegularBar = GlassStyle(
        innerRadius = 14.dp,
        rimWidth = 9.dp,
        tint = 0.02f,
        tintStart = 0.2f,
        ior = 6.dp,
        disperse = 1.45f,
        rimLightOpacity = 0.55f,
        highlightOpacity = 0.8f,
        bodyOpacity = 0.86f,
        fill = Ink,
        fillOpacity = 0.22f,
        frostOpacity = 0.52f,
        grainOpacity = 0.03f,
        rimDarkOpacity = 0.7f,
        rimDarkSpread = 0.26f,
        rimDarkFalloff = 0.09f,
        rimStroke = 0.8.dp,
        rimSharpness = 2.4f,
        rimStrokeOpacity = 0.18f,
        rimGlowOpacity = 0.25f,
        innerShadowOpacity = 0.12f,
        innerShadowRadius = 6.dp,
        shadowOpacity = 0.06f,
        shadowRadius = 8.dp,
        shadowOffset = 14.dp,
        shadowColor = Color(0x80000000),
        pressScale = 1.015f,
        pressBrighten = 1.15f,
        pressShadowOpacity = 0.04f,
        pressFillOpacity = 0.15f,
        solidFill = Color(0xF50D1420),
    )

    /**
     * ior is 0 dp, as in ClearLens, and only these two set caustics. shadowOffset and shadowColor
     * are left out, so they take GlassStyle's defaults.
     */
    val ClearPill = GlassStyle(
        innerRadius = 10.dp,
        rimWidth = 6.dp,
        caustics = 1.06f,
        tint = 0.03f,
        tintStart = 0.25f,
        ior = 0.dp,
        disperse = 1.15f,
        rimLightOpacity = 0.62f,
        highlightOpacity = 0.84f,
        bodyOpacity = 0.98f,
        fill = Color(0xFF2468E8),
        fillOpacity = 0.14f,
        frostOpacity = 0.56f,
        grainOpacity = 0.03f,
        rimDarkOpacity = 0.65f,
        rimDarkSpread = 0.24f,
        rimDarkFalloff = 0.1f,
        rimStroke = 0.75.dp,
        rimSharpness = 2.4f,
        rimStrokeOpacity = 0.18f,
        rimGlowOpacity = 0.25f,
        innerShadowOpacity = 0.08f,
        innerShadowRadius = 4.dp,
        shadowOpacity = 0.06f,
        shadowRadius = 5.dp,
        pressScale = 1.08f,
        pressBrighten = 1.5f,
        pressShadowOpacity = 0.06f,
        pressFillOpacity = 0.2f,
        solidFill = Color(0x4D2F7BFF),
    )

    /**
     * This is the only style that sets darken, and its highlight and body opacity are at the full
     * 1.0.
     */
    val ClearLens = GlassStyle(
        innerRadius = 16.dp,
        rimWidth = 9.dp,
        caustics = 1.05f,
        tint = 0.03f,
        ior = 0.dp,
        disperse = 1.08f,
        rimLightOpacity = 0.9f,
        highlightOpacity = 1.0f,
        bodyOpacity = 1.0f,
        fill = Color.Black,
        fillOpacity = 0.06f,
        frostOpacity = 0.38f,
        darken = 0.16f,
        rimDarkOpacity = 0.95f,
        rimDarkSpread = 0.4f,
        rimDarkFalloff = 0.14f,
        rimStroke = 0.8.dp,
        rimSharpness = 1.8f,
        rimStrokeOpacity = 0.22f,
        rimGlowOpacity = 0.35f,
        innerShadowOpacity = 0.12f,
        innerShadowRadius = 5.dp,
        shadowOpacity = 0.06f,
        shadowRadius = 7.dp,
        shadowOffset = 6.dp,
        shadowColor = Color(0x52000000),
        pressScale = 1.08f,
        pressBrighten = 1.3f,
        pressShadowOpacity = 0.06f,
        pressFillOpacity = 0.2f,
        solidFill = Color(0x61000000),
        solidBorderOpacity = 0.26f,
    )

    val ClearButton = GlassStyle(
        innerRadius = 9.dp,
        rimWidth = 5.5.dp,
        tint = 0.03f,
        ior = 8.dp,
        disperse = 1.15f,
        rimLightOpacity = 0.7f,
        highlightOpacity = 0.9f,
        bodyOpacity = 0.9f,
        fill = Color.Black,
        fillOpacity = 0.16f,
        frostOpacity = 0.34f,
        rimDarkOpacity = 0.8f,
        rimDarkSpread = 0.32f,
        rimDarkFalloff = 0.12f,
        rimStroke = 0.75.dp,
        rimSharpness = 2.0f,
        rimStrokeOpacity = 0.2f,
        rimGlowOpacity = 0.28f,
        innerShadowOpacity = 0.1f,
        innerShadowRadius = 4.dp,
        shadowOpacity = 0.06f,
        shadowRadius = 5.dp,
        shadowOffset = 3.dp,
        shadowColor = Color(0x47000000),
        pressScale = 1.1f,
        pressBrighten = 1.3f,
        pressShadowOpacity = 0.06f,
        pressFillOpacity = 0.25f,
        solidFill = Color(0x66000000),
        solidBorderOpacity = 0.1f,
    )

    /**
     * No press values, shadowOffset or shadowColor are given, so those come from GlassStyle's
     * defaults. solidFill is Navy's RGB at alpha 0xCC, 80% (204 / 255).
     */
    val ClearBar = GlassStyle(
        innerRadius = 10.dp,
        rimWidth = 6.dp,
        tint = 0.02f,
        ior = 16.dp,
        disperse = 1.25f,
        rimLightOpacity = 0.6f,
        highlightOpacity = 0.86f,
        bodyOpacity = 0.8f,
        fill = Navy,
        fillOpacity = 0.34f,
        frostOpacity = 0.52f,
        grainOpacity = 0.02f,
        rimDarkOpacity = 0.6f,
        rimDarkSpread = 0.22f,
        rimDarkFalloff = 0.09f,
        rimStroke = 0.8.dp,
        rimSharpness = 2.4f,
        rimStrokeOpacity = 0.18f,
        rimGlowOpacity = 0.2f,
        innerShadowOpacity = 0.1f,
        innerShadowRadius = 5.dp,
        shadowOpacity = 0.05f,
        shadowRadius = 6.dp,
        solidFill = Color(0xCC0B1526),
        solidBorderOpacity = 0.06f,
    )

    /**
     * ThickPanel copies this style, so any field changed here also changes ThickPanel unless
     * ThickPanel overrides it, and this must stay declared above it. edgeStart and edgeEnd are 0
     * here, while ThickPanel sets all four edges to 1.
     */
    val ThickSheet = GlassStyle(
        innerRadius = 10.dp, rimWidth = 5.dp,
        edgeTop = 2.2f, edgeBottom = 2.4f, edgeStart = 0f, edgeEnd = 0f,
        ior = 26.dp, disperse = 1.5f,
        rimLightOpacity = 0.4f, highlightOpacity = 0.6f, bodyOpacity = 0.55f,
        fill = Color(0xFF0B0E14),
        fillOpacity = 0.55f, grainOpacity = 0.03f,
        rimDarkOpacity = 0.5f, rimDarkSpread = 0.1f, rimDarkFalloff = 0.07f,
        rimStroke = 0.9.dp, rimSharpness = 1.5f, rimStrokeOpacity = 0.15f, rimGlowOpacity = 0.15f,
        innerShadowOpacity = 0.08f, innerShadowRadius = 8.dp,
        shadowOpacity = 0.04f, shadowRadius = 12.dp,
        solidFill = Color(0xFF0E1521), solidBorderOpacity = 0.1f,
    )

    // The ThickSheet recipe at a panel's radii, with all four edges even.
    val ThickPanel = ThickSheet.copy(
        innerRadius = 14.dp, rimWidth = 8.dp,
        edgeTop = 1f, edgeBottom = 1f, edgeStart = 1f, edgeEnd = 1f,
    )

}
