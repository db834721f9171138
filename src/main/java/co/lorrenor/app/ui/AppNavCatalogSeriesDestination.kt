/*
 * Renders the catalog screen in series mode and sends movie taps to the movie/<slug> route, so
 * slug "dune" opens "movie/dune".
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.catalog.CatalogScreen

internal class AppNavCatalogSeriesDestination(
    private val factory: VMFactory,
    private val nav: NavHostController,
) {
    @Composable fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Remembered per nav controller, so recomposition hands CatalogScreen the same lambda
        // instance.
        val onMovie = remember(nav) { { slug: String -> nav.navigate("movie/$slug") } }
        CatalogScreen(factory = factory, mode = "series", onMovie = onMovie)
    }
}
