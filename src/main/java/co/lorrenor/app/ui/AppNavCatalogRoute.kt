package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.catalog.CatalogScreen

// Movie catalog destination; the item callback is cached in the composer until nav changes.
internal class AppNavCatalogRoute(
    private val factory: VMFactory,
    private val nav: NavHostController,
) {
    @Composable fun AnimatedContentScope.Content(it: NavBackStackEntry) {
        // This is the only cached callback here, and it is rebuilt on first composition or when
        // nav is a different instance.
        val onMovieClick = remember(nav) {
            // The slug is inserted into the route as a path segment exactly as received.
            val movieAction: (String) -> Unit = { slug: String -> nav.navigate("movie/$slug") }
            movieAction
        }
        // "movie" is passed as a fixed literal, so this destination always shows the movie
        // catalog.
        CatalogScreen(
            factory,
            "movie",
            onMovieClick,
        )
    }
}
