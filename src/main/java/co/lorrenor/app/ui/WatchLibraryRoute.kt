/*
 * Shows the offline watch library and wires its back, play and manage actions to navigation
 * routes.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.offline.WatchLibraryScreen

internal class WatchLibraryRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // popBackStack returns false when it could pop nothing. Only then is home opened instead.
        WatchLibraryScreen(
            // Falls back to home when there is nothing to pop.
            onBack = { if (!nav.popBackStack()) nav.navigate("home") },
            onPlay = { id -> nav.navigate("offline/$id") },
            onManage = { nav.navigate("downloads") },
        )
    }
}
