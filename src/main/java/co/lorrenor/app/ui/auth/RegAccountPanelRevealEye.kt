package co.lorrenor.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Toggling writes to the caller-owned state, so every reader sees it.
 */
internal class RegAccountPanelRevealEye(
    private val reveal: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        AfxEye(reveal.value, onToggle = { reveal.value = !reveal.value })
    }
}
