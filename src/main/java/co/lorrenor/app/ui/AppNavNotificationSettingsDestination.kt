/*
 * Shows notification settings with a back action that pops the current entry off the nav stack.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class AppNavNotificationSettingsDestination(
    private val nav: NavHostController,
) {
    @Composable fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The explicit () -> Unit type discards the Boolean that popBackStack returns.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        NotificationSettingsScreen(onBack = onBack)
    }
}
