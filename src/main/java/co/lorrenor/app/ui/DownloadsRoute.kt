/*
 * Maps each downloads-screen action to a route on the given NavHostController.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.offline.DownloadsScreen

class DownloadsRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back goes to "home" when popBackStack returns false, as nothing is left to pop; library
        // uses launchSingleTop so repeat taps reuse a top library entry.
        DownloadsScreen(
            onBack = { if (!nav.popBackStack()) nav.navigate("home") },
            onOpenOffline = { id -> nav.navigate("offline/$id") },
            onOpenMovie = { slug -> nav.navigate("movie/$slug") },
            onLibrary = {
                nav.navigate("library") { launchSingleTop = true }
            },
        )
    }
}
