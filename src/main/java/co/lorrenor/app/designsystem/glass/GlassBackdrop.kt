package co.lorrenor.app.designsystem.glass

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * What sits behind the glass: a [GraphicsLayer] the source records its
 * content into, and where that content is laid out.
 *
 * Parked by default: it is not [live] until it is put to use.
 */
class GlassBackdrop {
    /** Where the source content is laid out. Changes bump [generation]. */
    internal var coordinates: LayoutCoordinates? = null
        set(value) {
            // Identity, not equality: only a different object counts as a change.
            if (value !== field) {
                field = value
                generation++
            }
        }

    /** The content layer. Null until attached. */
    internal var layer: GraphicsLayer? = null
        private set

    /** Whether the backdrop is in use. Changes bump [generation]. */
    internal var live = false
        set(value) {
            if (value != field) {
                field = value
                generation++
            }
        }

    /** Bumped on every change to the backdrop, so readers can observe it. */
    internal var generation by mutableIntStateOf(0)
        private set

    internal fun attach(layer: GraphicsLayer) {
        this.layer = layer
        // This bumps even when the same layer is attached again.
        generation++
    }

    internal fun detach(): GraphicsLayer? {
        val released = layer
        // Clearing the layer bumps nothing by itself. generation moves only if the next two lines
        // change coordinates or live.
        layer = null
        coordinates = null
        live = false
        return released
    }
}
