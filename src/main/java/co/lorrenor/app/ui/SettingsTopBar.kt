/*
 * Draws the main settings header: a top bar titled "Settings" in Persian whose back arrow calls
 * onBack, followed by a 6 dp gap.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.lorrenor.app.designsystem.FpTopBar

/**
 * As a LazyItemScope extension, it is called from inside a lazy list item.
 */
@Composable internal fun LazyItemScope.SettingsTopBar(onBack: () -> Unit) {
    FpTopBar(onBack = onBack, title = "تنظیمات")
    Spacer(Modifier.height(6.dp))
}
