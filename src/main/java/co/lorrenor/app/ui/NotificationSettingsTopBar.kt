/*
 * Draws the header of the notification settings screen: a top bar titled "Notifications" in
 * Persian whose back arrow calls onBack.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.lorrenor.app.designsystem.FpTopBar

/* ── تاپ‌بار ── */

@Composable internal fun LazyItemScope.NotificationSettingsTopBar(onBack: () -> Unit) {
    FpTopBar(onBack = onBack, title = "اعلان‌ها")
    // Leaves a 6 dp gap between the bar and the first row.
    Spacer(Modifier.height(6.dp))
}
