/*
 * Each new element compared unequal to the old one reaches update, which moves the node to its
 * backdrop and sets visibility in place.
 */
package co.lorrenor.app.designsystem.glass

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo

internal data class GlassSourceElement(
    val backdrop: GlassBackdrop,
    val visible: Boolean,
) : ModifierNodeElement<GlassSourceNode>() {

    override fun create(): GlassSourceNode = GlassSourceNode(backdrop, visible)

    override fun update(node: GlassSourceNode) {
        node.retarget(backdrop)
        node.visible = visible
        // A redraw is requested here because the node does not invalidate itself on update.
        node.invalidateDraw()
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "glassSource"
    }
}
