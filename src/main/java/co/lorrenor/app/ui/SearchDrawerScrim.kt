/*
 * Draws a full-screen translucent layer that calls dismiss when tapped. The class implements the
 * composable function type over AnimatedVisibilityScope, so an instance can serve directly as
 * animated content; the scope itself goes unused.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Translucent scrim behind the search drawer; tapping it dismisses the drawer.
internal class SearchDrawerScrim(val dismiss: () -> Unit) :
    @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Remembered so the same source survives recomposition; passing it with a null indication
        // means taps show no ripple.
        val interaction = remember { MutableInteractionSource() }
        // The box fills all available space, so a tap anywhere on it reaches dismiss.
        Box(
            Modifier.fillMaxSize()
                .background(Color(0x8005070C))
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = dismiss,
                )
        )
    }
}
