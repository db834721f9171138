package co.lorrenor.app.designsystem.glass

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.unit.dp

private const val TAG = "LiquidGlass"

/** Presence-progress used by default (1 = fully present). */
private val FullPresence: () -> Float = { 1f }

/**
 * Liquid-glass modifier: draws the glass described by [style] in [shape], optionally over a
 * [backdrop] and reacting to [interaction].
 *
 * @param presence current build-up (0→1). Default 1 = fully present.
 */
fun Modifier.liquidGlass(
    style: GlassStyle,
    shape: CornerBasedShape,
    backdrop: GlassBackdrop? = null,
    interaction: GlassInteraction? = null,
    presence: () -> Float = FullPresence,
): Modifier {
    // Below API 28, near-opaque glass with elevation gets a plain (unclipped) drop shadow.
    val grounded =
        if (Build.VERSION.SDK_INT < 28 && style.elevation > 0.dp && style.solid.alpha >= 0.9f) {
            // clip = false keeps the shadow from cutting off anything drawn outside the shape.
            // This path runs only below API 28, with elevation above zero and solid alpha of at
            // least 0.9.
            this.shadow(elevation = style.elevation, shape = shape, clip = false)
        } else {
            this
        }
    // The glass element comes after the shadow, so it draws on top of it.
    return grounded.then(LiquidGlassElement(style, shape, backdrop, interaction, presence))
}

private fun Offset.isSpecifiedOffset(): Boolean = this != Offset.Unspecified

private const val GlassIndex = 1.5f
private const val TintBrightLuma = 0.7f
private const val FrostTintBias = 0.7f
internal val LightDir = floatArrayOf(-0.548f, -0.836f) // light from upper-left (normalized)

private const val ShadowDrop = 0.45f
private const val ShadowSpread = 1.4f
internal val BaseColor = Color(0xFF0A0C10)
private const val TintDarkLuma = 0.22f

@Suppress("NOTHING_TO_INLINE")
internal inline fun quantize(v: Float): Int = (v * 200f).toInt()

@Suppress("NOTHING_TO_INLINE")
internal inline fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

/** Blur, then saturation and a uniform gain on the colour channels. */
internal fun frostEffect(blurPx: Float, saturation: Float, gain: Float): RenderEffect {
    // The platform RenderEffect needs API 31. CLAMP repeats edge pixels, so the blur does not fade
    // at the bounds.
    val blur = android.graphics.RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP)
    val cm = ColorMatrix().apply { setSaturation(saturation) }
    // postConcat applies the gain after saturation. Alpha keeps a scale of 1, so the gain never
    // changes transparency.
    cm.postConcat(ColorMatrix().apply { setScale(gain, gain, gain, 1f) })
    // Blur is the input, so blurring happens before the colour matrix.
    return android.graphics.RenderEffect.createColorFilterEffect(
        ColorMatrixColorFilter(cm),
        blur,
    ).asComposeRenderEffect()
}
