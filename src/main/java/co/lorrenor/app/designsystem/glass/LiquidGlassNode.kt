package co.lorrenor.app.designsystem.glass

import android.os.Build
import android.util.Log

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.requireGraphicsContext
import androidx.compose.ui.node.requireLayoutCoordinates
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

/**
 * The modifier node behind the liquid glass effect.
 *
 * The lens and frosted paths record the backdrop into a [GraphicsLayer] this node owns, apply a
 * RenderEffect to that layer and draw it back; otherwise a solid fill is painted.
 */
internal class LiquidGlassNode(
    var style: GlassStyle,
    var shape: CornerBasedShape,
    var explicitBackdrop: GlassBackdrop?,
    var interaction: GlassInteraction?,
    var presence: () -> Float,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode,
    CompositionLocalConsumerModifierNode {

    private var layer: GraphicsLayer? = null

    private var lensEffect: RenderEffect? = null
    private var lensKey: LensKey? = null
    private var blurEffect: RenderEffect? = null
    private var blurKey: Any? = null

    /** True while this instance holds a capability sampling slot. */
    private var sampling = false

    /** Cached path, valid as long as the outline stays equal. */
    private var outlineFor: Any? = null
    private var outlinePath: Path? = null

    /** Cached shadow paint; its blur filter is rebuilt only when the radius changes. */
    private var shadowPaint: android.graphics.Paint? = null
    private var shadowRadius = -1f

    /**
     * Transform from the backdrop's coordinates into this node's, and the last value of it that
     * triggered a redraw.
     */
    private val toLocal = Matrix()
    private val lastToLocal = FloatArray(16)

    /** Disabled so this node redraws only when it invalidates itself. */
    override val shouldAutoInvalidate: Boolean = false

    override fun onAttach() {
        // The layer is created only on API 31 and up, where RenderEffect exists. Without it,
        // drawLens and drawFrost return false and the solid fill is painted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            layer = requireGraphicsContext().createGraphicsLayer()
        }
    }

    override fun onDetach() {
        layer?.let { requireGraphicsContext().releaseGraphicsLayer(it) }
        layer = null
        // Releases this instance's slot so the shared sampling count does not stay raised after
        // detach.
        countSampling(false)
        lensEffect = null
        lensKey = null
        blurEffect = null
        blurKey = null
    }

    /** The backdrop to sample, or null if sampling would read this glass's own output. */
    private fun backdrop(): GlassBackdrop? {
        // An explicit backdrop takes precedence over the one provided by composition.
        val candidate = explicitBackdrop ?: currentValueOf(LocalGlassBackdrop) ?: return null
        // A glass nested under the very backdrop it samples would feed back on itself.
        if (currentValueOf(LocalGlassInside).contains(candidate)) return null
        return candidate
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        val b = backdrop() ?: return
        if (!align(b, coordinates)) return
        // Redraw only when the mapping actually changed.
        if (!toLocal.values.contentEquals(lastToLocal)) {
            // Stores the new mapping so that the next pass redraws only if it differs.
            toLocal.values.copyInto(lastToLocal)
            invalidateDraw()
        }
    }

    /**
     * Map the backdrop into this glass. False when the source has no coordinates yet, either side
     * is detached, the two lie under different roots, or the mapping throws.
     */
    private fun align(b: GlassBackdrop, here: LayoutCoordinates): Boolean {
        val live = b.coordinates ?: return false
        if (!live.isAttached || !here.isAttached) return false
        return try {
            // Coordinates under different roots have no common space to map through, so they are
            // rejected before transformFrom.
            if (live.findRootCoordinates() != here.findRootCoordinates()) return false
            // Writes into the reused toLocal matrix instead of allocating a new one on every pass.
            here.transformFrom(live, toLocal)
            true
        } catch (e: RuntimeException) {
            false
        }
    }

    override fun ContentDrawScope.draw() {
        // With no tier provided, the device ceiling is used.
        val tier = currentValueOf(LocalGlassTier) ?: GlassCapability.ceiling()
        // A RenderEffect on a layer needs a hardware canvas, so a software canvas always gets the
        // solid fill.
        val hardware = drawContext.canvas.nativeCanvas.isHardwareAccelerated
        val b = backdrop()
        // Read for observation: this draw re-records when the source rerecords.
        b?.generation
        val outline = shape.createOutline(size, layoutDirection, this)

        // The shadow is drawn first so it sits beneath the glass body.
        drawShadow(outline)

        val l = layer
        val lv = b?.layer
        // Calling align here refreshes toLocal for this frame, because positioning may not have
        // run since the backdrop moved.
        val decoration = b != null && hardware && b.live &&
            lv != null && !lv.isReleased && l != null && align(b, requireLayoutCoordinates())

        val drew = when {
            !decoration -> false
            tier == GlassTier.Lens && !GlassCapability.lensBroken &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                drawLens(b!!) || drawFrost(b, outline)
            tier != GlassTier.Solid -> drawFrost(b!!, outline)
            else -> false
        }

        if (!drew) drawSolid(outline)
        // Only the lens and frost paths hold a sampling slot; the solid fill releases it.
        countSampling(drew)

        // Content is drawn last so it sits on top of the glass.
        drawContent()
    }

    /**
     * Only transitions touch the shared counter, so repeated draws in the same state never count
     * twice.
     */
    private fun countSampling(on: Boolean) {
        if (on == sampling) return
        sampling = on
        if (on) GlassCapability.sampling.incrementAndGet()
        else GlassCapability.sampling.decrementAndGet()
    }

    /** @return false if the lens effect is unavailable; the caller falls back to frost. */
    private fun ContentDrawScope.drawLens(b: GlassBackdrop): Boolean {
        val l = layer ?: return false
        val pad = recordBackdrop(b, l, style.blur.toPx())
        val effect = lensEffect(pad) ?: return false
        l.renderEffect = effect
        // The recorded layer is padded on every side. Shifting it by -pad lines its interior up
        // with this node's origin.
        l.topLeft = IntOffset(-pad, -pad)
        drawLayer(l)
        return true
    }

    private fun ContentDrawScope.lensEffect(pad: Int): RenderEffect? {
        val p = style
        val press = interaction?.pressProgress ?: 0f
        val glow = interaction?.glowProgress ?: 0f
        val touch = interaction?.touchPoint ?: Offset.Unspecified
        val present = presence().coerceIn(0f, 1f)

        // Everything that shapes the lens, including where the finger rests.
        val key = LensKey(
            style = p,
            w = size.width,
            h = size.height,
            pad = pad,
            radii = radii(size, layoutDirection).toList(),
            density = density,
            press = quantize(press),
            glow = quantize(glow),
            presence = quantize(present),
            tx = if (touch.isSpecified) touch.x.toInt() else -1,
            ty = if (touch.isSpecified) touch.y.toInt() else -1,
        )
        // The quantized inputs keep small animation steps from rebuilding the shader effect on
        // every frame.
        if (lensKey == key) return lensEffect

        // A missing shader returns null, and the caller falls back to frost without setting
        // lensBroken.
        val shader = LensShader.get() ?: return null
        return try {
            val displacementPx = p.displacement.toPx() *
                lerp(1f, p.pressDisplacement, press) * present
            // A pressDispersion of zero or less means pressing leaves dispersion unchanged.
            val dispersion =
                if (p.pressDispersion > 0f) lerp(p.dispersion, p.pressDispersion, press)
                else p.dispersion

            // The layer size includes pad on both sides. For example, a 100×40 glass with pad 20
            // gives 140×80, with the origin at (20, 20).
            shader.setFloatUniform("layerSize", floatArrayOf(size.width + pad * 2f, size.height + pad * 2f))
            shader.setFloatUniform("origin", floatArrayOf(pad.toFloat(), pad.toFloat()))
            shader.setFloatUniform("size", floatArrayOf(size.width, size.height))
            // Order is top-left, top-right, bottom-right, bottom-left, already swapped for
            // right-to-left layouts.
            shader.setFloatUniform("radii", radii(size, layoutDirection))
            // For example, magnification 1.2 at presence 0.5 becomes 1.1, and presence 0 gives
            // exactly 1.
            shader.setFloatUniform(
                "optics",
                floatArrayOf(
                    p.bevel.toPx(), displacementPx,
                    // Magnification scales its excess over 1.0 by presence.
                    1f + (p.magnification - 1f) * present,
                    dispersion * present,
                ),
            )
            shader.setFloatUniform(
                "edges",
                floatArrayOf(
                    p.topBevel, p.topDisplacement,
                    p.bottomBevel, p.bottomDisplacement,
                ),
            )
            // The profile is clamped to the range 1.5 to 8.
            shader.setFloatUniform(
                "form",
                floatArrayOf(
                    p.profile.coerceIn(1.5f, 8f), p.bulge,
                    1.5f, p.radialPull,
                ),
            )
            shader.setFloatUniform("tone", floatArrayOf(p.saturation, p.knee, p.cap, p.gain))
            shader.setFloatUniform(
                "tint",
                floatArrayOf(p.tint.red, p.tint.green, p.tint.blue, p.tintMin),
            )
            shader.setFloatUniform(
                "tintRange",
                floatArrayOf(p.tintMin, p.tintMax, 0.22f, 0.70f),
            )
            shader.setFloatUniform(
                "light",
                floatArrayOf(
                    (p.keyLight + p.pressLight * press) * present,
                    p.secondaryLight * present,
                    p.ambientLight * present,
                    p.rimWidth.toPx(),
                ),
            )
            shader.setFloatUniform(
                "shade",
                floatArrayOf(
                    p.lobe,
                    p.innerShadow * present,
                    p.innerShadowWidth.toPx() / 2f,
                    1.5f.dp.toPx(),
                ),
            )
            shader.setFloatUniform(
                "glow",
                floatArrayOf(
                    p.bounce * present,
                    p.bounceWidth.toPx(),
                    p.film,
                    p.localDim,
                ),
            )
            shader.setFloatUniform(
                "gloss",
                floatArrayOf(
                    p.halo,
                    p.fresnel * present,
                    p.sheen * present,
                    maxOf(p.innerShadowWidth.toPx(), p.bounceWidth.toPx()),
                ),
            )
            // Below the glow threshold, or without a touch point, all four values are zero so no
            // spot is drawn. The same rule applies in drawPaintedLight.
            shader.setFloatUniform(
                "touch",
                if (glow > 0.001f && touch.isSpecified) {
                    // The spot grows with the glow progress.
                    val spread = lerp(0.35f, 1f, glow) * maxOf(size.width, size.height)
                    floatArrayOf(touch.x, touch.y, spread, glow * 0.16f)
                } else floatArrayOf(0f, 0f, 0f, 0f),
            )
            shader.setFloatUniform("lightDir", LightDir)

            // The name "content" is the shader input that receives the layer's pixels.
            val lens = android.graphics.RenderEffect.createRuntimeShaderEffect(shader, "content")

            // Blurs under half a pixel are skipped. In createChainEffect the inner blur runs
            // first, so the lens bends already blurred content.
            val blur = p.blur.toPx()
            (if (blur >= 0.5f) {
                android.graphics.RenderEffect.createChainEffect(
                    lens,
                    android.graphics.RenderEffect.createBlurEffect(blur, blur, android.graphics.Shader.TileMode.CLAMP),
                )
            } else {
                lens
            }).asComposeRenderEffect().also {
                lensEffect = it
                lensKey = key
            }
        } catch (t: Throwable) {
            // VM errors such as running out of memory propagate. Any other failure disables the
            // lens for every glass through lensBroken.
            if (t is VirtualMachineError) throw t
            GlassCapability.lensBroken = true
            Log.w("LiquidGlass", "Lens unavailable, falling back to frosted glass", t)
            null
        }
    }

    /** @return false if the blur effect could not be built; the caller paints the solid fill instead. */
    private fun ContentDrawScope.drawFrost(b: GlassBackdrop, outline: Outline): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        val l = layer ?: return false

        val p = style
        val present = presence().coerceIn(0f, 1f)
        // A floor of 6dp keeps the frost visibly frosted even when the style blur is small or
        // zero.
        val blurPx = maxOf(p.blur.toPx(), 6.dp.toPx())
        val pad = recordBackdrop(b, l, blurPx)

        // Rebuild the effect only when its inputs change.
        val frostKey = Triple(blurPx, p.saturation, p.gain)
        // The null check also forces the first build, when blurKey and blurEffect both start as
        // null.
        if (blurKey != frostKey || blurEffect == null) {
            try {
                blurEffect = frostEffect(blurPx, p.saturation, p.gain)
            } catch (t: Throwable) {
                if (t is VirtualMachineError) throw t
                Log.w("LiquidGlass", "Frost unavailable", t)
                // blurKey is not updated on failure, so the build is retried on the next draw.
                return false
            }
            blurKey = frostKey
        }
        l.renderEffect = blurEffect
        l.topLeft = IntOffset(-pad, -pad)

        // The layer is a padded rectangle, so it is clipped to the outline.
        val path = path(outline)
        drawContext.canvas.save()
        try {
            drawContext.transform.clipPath(path, ClipOp.Intersect)
            drawLayer(l)
        } finally {
            drawContext.canvas.restore()
        }

        // For example, with tintMin 0.1, tintMax 0.5 and boost 0.05, alpha is 0.1 + 0.28 + 0.05 =
        // 0.43, capped at 1 and scaled by presence.
        drawOutline(outline, p.tint.copy(alpha = minOf(1f, p.tintMin + (p.tintMax - p.tintMin) * 0.70f + p.blurTintBoost) * present))
        if (p.film > 0f) drawOutline(outline, Color.White.copy(alpha = p.film * present))
        // The same painted rim the solid tier draws.
        drawPaintedLight(outline, present)
        return true
    }

    private fun ContentDrawScope.drawSolid(outline: Outline) {
        val present = presence().coerceIn(0f, 1f)
        drawOutline(outline, style.solid.copy(alpha = style.solid.alpha * present))
        drawPaintedLight(outline, present)
    }

    /** The painted rim light, sheen and touch spot, used where the lens shader is not drawn. */
    private fun DrawScope.drawPaintedLight(outline: Outline, present: Float) {
        val p = style
        val press = interaction?.pressProgress ?: 0f
        // This matches the key light value sent to the lens shader.
        val key = (p.keyLight + p.pressLight * press) * present

        // The rim: a diagonal gradient stroke from the key light through the ambient light to
        // the secondary light.
        drawOutline(
            outline,
            brush = Brush.linearGradient(
                0f to Color.White.copy(alpha = minOf(1f, key * 0.9f)),
                0.45f to Color.White.copy(alpha = p.ambientLight * present),
                0.55f to Color.White.copy(alpha = p.ambientLight * present),
                1f to Color.White.copy(alpha = p.secondaryLight * 0.8f * present),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            ),
            style = Stroke(width = maxOf(1f, p.rimWidth.toPx())),
        )

        // A faint top-down sheen across the body.
        drawOutline(
            outline,
            brush = Brush.verticalGradient(
                0f to Color.White.copy(alpha = present * 0.07f),
                0.45f to Color.Transparent,
                startY = 0f,
                endY = size.height,
            ),
        )

        // The touch spot, clipped to the outline.
        val glow = interaction?.glowProgress ?: 0f
        val touch = interaction?.touchPoint ?: Offset.Unspecified
        if (glow > 0.001f && touch.isSpecified) {
            // For example, at glow 1 the spot's radius equals the longer side.
            val spread = lerp(0.35f, 1f, glow) * maxOf(size.width, size.height)
            val path = path(outline)
            drawContext.canvas.save()
            try {
                drawContext.transform.clipPath(path, ClipOp.Intersect)
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(
                            Color.White.copy(alpha = glow * 0.16f),
                            Color.Transparent,
                        ),
                        center = touch,
                        radius = spread,
                    ),
                    radius = spread,
                    center = touch,
                )
            } finally {
                drawContext.canvas.restore()
            }
        }
    }

    /**
     * The shadow: the outline blurred, pushed down by part of the elevation, and clipped so it
     * never paints inside the glass's own footprint.
     */
    private fun ContentDrawScope.drawShadow(outline: Outline) {
        // Below API 28, BlurMaskFilter is not applied on hardware canvases.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        val p = style
        val elevation = p.elevation.toPx()
        val present = presence().coerceIn(0f, 1f)
        // With no elevation, near-zero presence or a transparent colour, nothing is drawn.
        if (elevation <= 0f || present <= 0.01f || p.shadowColor.alpha <= 0f) return

        // For example, an elevation of 10px gives a 14px blur and a 4.5px drop.
        val blur = elevation * 1.4f
        val drop = elevation * 0.45f

        val paint = shadowPaint ?: android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).also {
            shadowPaint = it
        }
        // The initial radius of -1 guarantees the filter is built on first use.
        if (blur != shadowRadius) {
            paint.maskFilter = android.graphics.BlurMaskFilter(blur, android.graphics.BlurMaskFilter.Blur.NORMAL)
            shadowRadius = blur
        }
        paint.color = p.shadowColor.copy(alpha = p.shadowColor.alpha * present).toArgb()

        val path = path(outline)
        drawContext.canvas.save()
        try {
            // Inside the glass the shadow is clipped away entirely.
            drawContext.transform.clipPath(path, ClipOp.Difference)
            // The translation comes after the clip, so the clip stays on the glass footprint and
            // only the shadow moves.
            drawContext.transform.translate(0f, drop)
            try {
                drawContext.canvas.nativeCanvas.drawPath(path.asAndroidPath(), paint)
            } finally {
                drawContext.transform.translate(0f, -drop)
            }
        } finally {
            drawContext.canvas.restore()
        }
    }

    /** Draw the backdrop into a bounded layer and return the padding it was drawn with. */
    private fun ContentDrawScope.recordBackdrop(b: GlassBackdrop, l: GraphicsLayer, blurPx: Float): Int {
        // The non-null assertion holds because draw checks b.layer before any path reaches this
        // point.
        val lv = b.layer!!
        // Room around the glass for the blur to sample, capped at 48dp.
        val pad = minOf(ceil(blurPx * 3f + 2.dp.toPx()), 48.dp.toPx()).toInt()

        // The whole layer, padding included, is first filled with the base color.
        val baseColor = BaseColor
        // Sizes are rounded up so a fractional size is never cut off. For example, a width of
        // 100.3px with pad 34 gives 101 + 68 = 169.
        val wd = ceil(size.width).toInt() + pad * 2
        val hd = ceil(size.height).toInt() + pad * 2
        l.record(IntSize(wd, hd)) {
            // The base fill keeps uncovered areas opaque, so the blur does not pull in
            // transparency at the edges.
            drawRect(baseColor)
            drawContext.transform.translate(pad.toFloat(), pad.toFloat())
            try {
                drawContext.canvas.save()
                try {
                    // Applying toLocal after the pad shift places the backdrop in node
                    // coordinates, offset by pad.
                    drawContext.transform.transform(toLocal)
                    drawLayer(lv)
                } finally {
                    drawContext.canvas.restore()
                }
            } finally {
                drawContext.transform.translate(-pad.toFloat(), -pad.toFloat())
            }
        }
        return pad
    }

    /** Corner radii in pixels, capped at half the shorter side and ordered for the layout direction. */
    private fun ContentDrawScope.radii(size: Size, dir: LayoutDirection): FloatArray {
        val tl = shape.topStart.toPx(size, this)
        val tr = shape.topEnd.toPx(size, this)
        val br = shape.bottomEnd.toPx(size, this)
        val bl = shape.bottomStart.toPx(size, this)
        // For example, on a 100×40 glass the cap is 20, so a 30px corner becomes 20.
        val cap = minOf(size.width, size.height) / 2f
        val rtl: Float
        val rtr: Float
        val rbl: Float
        val rbr: Float
        if (dir == LayoutDirection.Ltr) {
            rtl = tl; rtr = tr; rbl = bl; rbr = br
        } else {
            // In right-to-left layouts, start and end swap sides.
            rtl = tr; rtr = tl; rbl = br; rbr = bl
        }
        return floatArrayOf(minOf(rtl, cap), minOf(rtr, cap), minOf(rbr, cap), minOf(rbl, cap))
    }

    private fun path(outline: Outline): Path {
        // A single path is cached, keyed by outline equality, and shared by the shadow, the frost
        // clip and the touch spot.
        outlinePath?.let { if (outlineFor == outline) return it }
        return Path().apply { addOutline(outline) }.also {
            outlinePath = it
            outlineFor = outline
        }
    }

}
