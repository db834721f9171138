@file:JvmName("GlassBackdropKt")

package co.lorrenor.app.designsystem.glass

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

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
