/*
 * Hosts the settings screen, passing the factory and session view model through and mapping its
 * six actions to nav calls: back pops the stack, the rest push routes.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.direct.DirectSettingsIntent

internal class AppNavSettingsDestination(
    private val factory: VMFactory,
    private val model: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // request() runs before navigating; popUpTo("home") then removes entries above home,
        // keeping home because it is not inclusive, and launchSingleTop reuses a direct entry
        // already on top.
        val onDirect = remember(nav) { { DirectSettingsIntent.request(); nav.navigate("direct") { popUpTo("home") { }; launchSingleTop = true } } }
        val onSupport = remember(nav) { { nav.navigate("support") } }
        val onDevices = remember(nav) { { nav.navigate("devices") } }
        val onDownloads = remember(nav) { { nav.navigate("downloads") } }
        // launchSingleTop stops repeated taps from stacking duplicate notification entries.
        val onNotifications = remember(nav) { { nav.navigate("settings/notifications") { launchSingleTop = true } } }
        SettingsScreen(factory = factory, model = model, onBack = onBack, onDirect = onDirect, onSupport = onSupport, onDevices = onDevices, onDownloads = onDownloads, onNotifications = onNotifications)
    }
}
