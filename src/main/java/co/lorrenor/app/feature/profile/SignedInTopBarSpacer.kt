package co.lorrenor.app.feature.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import co.lorrenor.app.designsystem.BarInsets

/**
 * Fills the top bar's inset height so content below starts under the bar.
 */
private class SignedInTopBarSpacer(
    private val insets: BarInsets
) {
    @Composable
    operator fun invoke() {
        Spacer(Modifier.height(insets.topBar))
    }
}
