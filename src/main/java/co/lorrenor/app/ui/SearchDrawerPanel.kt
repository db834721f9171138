/*
 * Wraps the search drawer body in a full-height glass panel covering 82% of the available width,
 * and lays out everything inside it right-to-left. The panel itself keeps the surrounding layout
 * direction, so only the body's rows and alignment are mirrored.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.glass.GlassStyles
import co.lorrenor.app.designsystem.glass.liquidGlass

// Glass drawer panel holding the search field and its results.
internal class SearchDrawerPanel(
    private val query: String,
    private val model: SearchViewModel,
    private val onMovie: (String) -> Unit,
    private val onFullResults: (String) -> Unit,
    private val focusRequester: FocusRequester,
    private val dismiss: () -> Unit
) {
    // Content of the drawer's AnimatedVisibility; the body is laid out right-to-left.
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // With a 400dp-wide parent the panel is 328dp wide; this Box sits outside the RTL
        // provider, so the rounded end corners are the right-hand ones under a left-to-right
        // parent.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth(0.82f)
                .liquidGlass(GlassStyles.thickPanel, RoundedCornerShape(topEnd = FpRadius.lg, bottomEnd = FpRadius.lg)),
            contentAlignment = Alignment.TopStart
        ) {
            // Here Start means the right edge, so the body's Row puts the search field on the
            // right and the close button at its left.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                SearchDrawerBody(query, model, onMovie, onFullResults, focusRequester, dismiss).Content()
            }
        }
    }
}
