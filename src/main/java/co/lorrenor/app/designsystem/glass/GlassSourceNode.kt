/*
 * Keeps a graphics layer on the backdrop while attached, records the content beneath into it on
 * each draw, and passes the node's layout coordinates to the backdrop. onAttach and onDetach pair
 * layer creation with release, and retarget runs them in that order to move to another backdrop.
 */
package co.lorrenor.app.designsystem.glass

import android.os.Build
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.requireGraphicsContext

/**
 * Records the content beneath into the backdrop's own graphics layer, so the glass shader can
 * sample it without a bitmap snapshot. Falls back to plain drawing when recording is unavailable.
 */
internal class GlassSourceNode(
    private var backdrop: GlassBackdrop,
    var visible: Boolean,
) : Modifier.Node(), DrawModifierNode, GlobalPositionAwareModifierNode {

    /**
     * Off, so element updates redraw only through the explicit invalidateDraw call.
     */
    override val shouldAutoInvalidate: Boolean
        get() = false

    override fun onAttach() {
        // Layers are only made on API 31 or newer, and a backdrop that already holds one keeps it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && backdrop.layer == null) {
            backdrop.attach(requireGraphicsContext().createGraphicsLayer())
        }
    }

    override fun onDetach() {
        backdrop.detach()?.let(requireGraphicsContext()::releaseGraphicsLayer)
    }

    fun retarget(next: GlassBackdrop) {
        // Same backdrop: the layer is kept rather than released and recreated.
        if (next == backdrop) return
        if (isAttached) onDetach()
        backdrop = next
        if (isAttached) onAttach()
    }

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        backdrop.coordinates = coordinates
    }

    override fun ContentDrawScope.draw() {
        val layer = backdrop.layer
        // Recording needs an unreleased layer and a hardware-accelerated canvas; otherwise live
        // turns false.
        val canRecord = layer != null && !layer.isReleased && drawContext.canvas.nativeCanvas.isHardwareAccelerated

        if (canRecord) {
            layer.record { this@draw.drawContent() }
            backdrop.live = true
            // When not visible the content is still recorded for sampling, just not shown.
            if (visible) drawLayer(layer)
            return
        }

        backdrop.live = false
        if (visible) drawContent()
    }
}
