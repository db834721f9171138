package co.lorrenor.app.designsystem.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The app's glass recipes on [GlassStyle]'s fields: the rim band is the [GlassStyle.bevel], the
 * refraction depth the [GlassStyle.displacement], the fill colour and its opacity the
 * [GlassStyle.tint] and [GlassStyle.tintMin], the rim stroke the [GlassStyle.rimWidth], the
 * shadow radius the [GlassStyle.elevation] and the solid fill the [GlassStyle.solid].
 */
object GlassStyles {
    /**
     * Ink and Navy must stay declared above the styles that use them, because an object's
     * properties initialise in declaration order and an earlier style would read the colour before
     * it is set.
     */
    private val Ink = Color(0xFF0A0F1A)
    private val Navy = Color(0xFF0B1526)

    /**
     * This style, floatingLens and clearButton share a 5.5 dp bevel. They differ mainly in
     * displacement (2.5, 1 and 8 dp), shadow and solid.
     */
    val regularButton = GlassStyle(
        bevel = 5.5.dp,
        displacement = 2.5.dp,
        keyLight = 0.62f,
        tint = Ink,
        tintMin = 0.14f,
        rimWidth = 0.75.dp,
        lobe = 2.0f,
        innerShadow = 0.1f,
        innerShadowWidth = 4.dp,
        elevation = 5.dp,
        shadowColor = Color(0x52000000),
        pressScale = 1.1f,
        solid = Color(0xE0121722),
    )

    /**
     * solid is Ink's RGB at alpha 0x70, about 44% (112 / 255).
     */
    val floatingLens = GlassStyle(
        bevel = 5.5.dp,
        displacement = 1.dp,
        keyLight = 0.7f,
        tint = Ink,
        tintMin = 0.08f,
        rimWidth = 0.75.dp,
        lobe = 2.0f,
        innerShadow = 0.1f,
        innerShadowWidth = 4.dp,
        elevation = 5.dp,
        shadowColor = Color(0x47000000),
        pressScale = 1.1f,
        solid = Color(0x700A0F1A),
    )

    /**
     * pressScale 1.015 grows a bar by 1.5% when pressed, against 10% for the 1.1 button styles.
     */
    val regularBar = GlassStyle(
        bevel = 9.dp,
        displacement = 6.dp,
        keyLight = 0.55f,
        tint = Ink,
        tintMin = 0.22f,
        rimWidth = 0.8.dp,
        lobe = 2.4f,
        innerShadow = 0.12f,
        innerShadowWidth = 6.dp,
        elevation = 8.dp,
        shadowColor = Color(0x80000000),
        pressScale = 1.015f,
        solid = Color(0xF50D1420),
    )

    /**
     * displacement is 0 dp, as in clearLens, and only these two set magnification. shadowColor is
     * left out, so it takes GlassStyle's default.
     */
    val clearPill = GlassStyle(
        bevel = 6.dp,
        displacement = 0.dp,
        magnification = 1.06f,
        keyLight = 0.62f,
        tint = Color(0xFF2468E8),
        tintMin = 0.14f,
        rimWidth = 0.75.dp,
        lobe = 2.4f,
        innerShadow = 0.08f,
        innerShadowWidth = 4.dp,
        elevation = 5.dp,
        pressScale = 1.08f,
        solid = Color(0x4D2F7BFF),
    )

    /**
     * This is the only style that sets localDim.
     */
    val clearLens = GlassStyle(
        bevel = 9.dp,
        displacement = 0.dp,
        magnification = 1.05f,
        keyLight = 0.9f,
        tint = Color.Black,
        tintMin = 0.06f,
        localDim = 0.16f,
        rimWidth = 0.8.dp,
        lobe = 1.8f,
        innerShadow = 0.12f,
        innerShadowWidth = 5.dp,
        elevation = 7.dp,
        shadowColor = Color(0x52000000),
        pressScale = 1.08f,
        solid = Color(0x61000000),
    )

    val clearButton = GlassStyle(
        bevel = 5.5.dp,
        displacement = 8.dp,
        keyLight = 0.7f,
        tint = Color.Black,
        tintMin = 0.16f,
        rimWidth = 0.75.dp,
        lobe = 2.0f,
        innerShadow = 0.1f,
        innerShadowWidth = 4.dp,
        elevation = 5.dp,
        shadowColor = Color(0x47000000),
        pressScale = 1.1f,
        solid = Color(0x66000000),
    )

    /**
     * No press values or shadowColor are given, so those come from GlassStyle's defaults. solid
     * is Navy's RGB at alpha 0xCC, 80% (204 / 255).
     */
    val clearBar = GlassStyle(
        bevel = 6.dp,
        displacement = 16.dp,
        keyLight = 0.6f,
        tint = Navy,
        tintMin = 0.34f,
        rimWidth = 0.8.dp,
        lobe = 2.4f,
        innerShadow = 0.1f,
        innerShadowWidth = 5.dp,
        elevation = 6.dp,
        solid = Color(0xCC0B1526),
    )

    /**
     * thickPanel copies this style, so any field changed here also changes thickPanel unless
     * thickPanel overrides it, and this must stay declared above it. topBevel and bottomBevel are
     * 2.2 and 2.4 here, while thickPanel sets both edges back to 1.
     */
    val thickSheet = GlassStyle(
        bevel = 5.dp, topBevel = 2.2f, bottomBevel = 2.4f,
        displacement = 26.dp,
        keyLight = 0.4f,
        tint = Color(0xFF0B0E14), tintMin = 0.55f,
        rimWidth = 0.9.dp, lobe = 1.5f,
        innerShadow = 0.08f, innerShadowWidth = 8.dp,
        elevation = 12.dp,
        solid = Color(0xFF0E1521),
    )

    // The thickSheet recipe at a panel's bevel, with its edges even.
    val thickPanel = thickSheet.copy(
        bevel = 8.dp,
        topBevel = 1f, bottomBevel = 1f,
    )

}
