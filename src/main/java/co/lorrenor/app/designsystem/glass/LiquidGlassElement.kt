/*
 * Compose modifier element that builds a LiquidGlassNode from a glass style, a corner shape, an
 * optional backdrop, an optional interaction and a presence lambda. On recomposition it pushes the
 * new values into the existing node and requests a redraw.
 */
package co.lorrenor.app.designsystem.glass

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.platform.InspectorInfo

internal data class LiquidGlassElement(
    val style: GlassStyle,
    val shape: CornerBasedShape,
    val backdrop: GlassBackdrop?,
    val interaction: GlassInteraction?,
    val presence: () -> Float,
) : ModifierNodeElement<LiquidGlassNode>() {

    override fun create() = LiquidGlassNode(style, shape, backdrop, interaction, presence)

    /**
     * Compose calls this instead of create when a new element, unequal to the previous one, lands
     * on the same node. All five fields are written before invalidating, so the next draw sees one
     * consistent set.
     */
    override fun update(node: LiquidGlassNode) {
        node.style = style
        node.shape = shape
        node.explicitBackdrop = backdrop
        node.interaction = interaction
        node.presence = presence
        // Redraw with the new parameters.
        node.invalidateDraw()
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "liquidGlass"
    }

    /**
     * presence is compared by reference, so a lambda recreated on each recomposition makes
     * elements unequal and triggers update every time.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LiquidGlassElement) return false
        return style == other.style &&
            shape == other.shape &&
            backdrop == other.backdrop &&
            interaction == other.interaction &&
            presence == other.presence
    }

    override fun hashCode(): Int {
        var result = style.hashCode()
        result = 31 * result + shape.hashCode()
        result = 31 * result + (backdrop?.hashCode() ?: 0)
        result = 31 * result + (interaction?.hashCode() ?: 0)
        result = 31 * result + presence.hashCode()
        return result
    }

    override fun toString(): String =
        "LiquidGlassElement(style=$style, shape=$shape, backdrop=$backdrop, " +
            "interaction=$interaction, presence=$presence)"
}
