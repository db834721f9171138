/*
 * Hosts the home screen and turns its three callbacks into routes on the nav controller, each
 * lambda remembered per controller.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.home.HomeScreen

internal class AppNavHomeDestination(
    private val factory: VMFactory,
    private val nav: NavHostController,
) {
    @Composable fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val onMovie = remember(nav) { { slug: String -> nav.navigate("movie/$slug") } }
        val onLibrary = remember(nav) { { nav.navigate("library") } }
        val onOffline = remember(nav) { { id: String -> nav.navigate("offline/$id") } }
        // HomeScreen's onOffline slot receives the library route, while onOfflineMovie receives
        // offline/<id>, so id "42" opens "offline/42".
        HomeScreen(factory = factory, onMovie = onMovie, onOffline = onLibrary, onOfflineMovie = onOffline)
    }
}
