package co.lorrenor.app.designsystem.glass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Render parameters for a glass surface: the shader settings that decide what the pane does.
 *
 * [bevel], [displacement], [blur], [rimWidth], [innerShadowWidth], [bounceWidth] and [elevation]
 * are lengths in dp. [tint], [shadowColor] and [solid] are colors. Every other value is a plain
 * scalar. [tintMax] defaults to [tintMin]. [solid] has no default and must always be given.
 */
data class GlassStyle(
    val bevel: Dp,
    val displacement: Dp,
    val profile: Float = 2f,
    val bulge: Float = 1f,
    val magnification: Float = 1f,
    val dispersion: Float = 0f,
    val radialPull: Float = 0f,
    val topBevel: Float = 1f,
    val topDisplacement: Float = 1f,
    val bottomBevel: Float = 1f,
    val bottomDisplacement: Float = 1f,
    val blur: Dp = 0.dp,
    val saturation: Float = 1f,
    val knee: Float = 1f,
    val cap: Float = 1f,
    val gain: Float = 1f,
    /** The grade color. Defaults to [Color.Black]. */
    val tint: Color = Color.Black,
    val tintMin: Float = 0f,
    val tintMax: Float = tintMin,
    val film: Float = 0f,
    val localDim: Float = 0f,
    val keyLight: Float = 0f,
    val secondaryLight: Float = 0f,
    val ambientLight: Float = 0f,
    val rimWidth: Dp = 1.dp,
    val lobe: Float = 3f,
    val halo: Float = 0.2f,
    val fresnel: Float = 0f,
    val sheen: Float = 0f,
    val innerShadow: Float = 0f,
    val innerShadowWidth: Dp = 5.dp,
    val bounce: Float = 0f,
    val bounceWidth: Dp = 6.dp,
    val elevation: Dp = 0.dp,
    /** The [elevation] shadow's color. Defaults to [Color.Black]. */
    val shadowColor: Color = Color.Black,
    val pressScale: Float = 1f,
    val pressDisplacement: Float = 1f,
    val pressDispersion: Float = 0f,
    val pressLight: Float = 0f,
    val solid: Color,
    val blurTintBoost: Float = 0.08f,
)
