package co.lorrenor.app.designsystem.glass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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

/**
 * The backdrop published to this position, if any.
 */
val LocalGlassBackdrop = staticCompositionLocalOf<GlassBackdrop?> { null }

/**
 * Every backdrop this position is NESTED inside, outermost first.
 *
 * Empty outside any source.
 */
val LocalGlassInside = staticCompositionLocalOf<Set<GlassBackdrop>> { emptySet() }

/** Creates and remembers a [GlassBackdrop]. Parked until it is put to use. */
@Composable
fun rememberGlassBackdrop(): GlassBackdrop = remember { GlassBackdrop() }

/**
 * A Box whose [content] is the source for [backdrop].
 *
 * The modifier form ([glassSource]) is the same thing without the Box.
 */
@Composable
fun GlassSource(
    backdrop: GlassBackdrop,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // The backdrops enclosing this source, read before this one is added.
    val nested = LocalGlassInside.current
    // The modifier sits outside the providers below, so only content sees the updated locals.
    // TopStart matches a plain Box's default alignment.
    Box(modifier.glassSource(backdrop), contentAlignment = Alignment.TopStart) {
        // Set plus keeps iteration order, so the outermost backdrop stays first. A backdrop
        // already in the set is not added twice.
        CompositionLocalProvider(
            LocalGlassInside provides nested + backdrop,
            // The subtree starts without a published backdrop.
            LocalGlassBackdrop provides null,
        ) {
            content()
        }
    }
}

/**
 * The source half as a modifier: marks this content as [backdrop]'s source.
 */
fun Modifier.glassSource(
    backdrop: GlassBackdrop,
    visible: Boolean = true,
): Modifier = this then GlassSourceElement(backdrop, visible)
