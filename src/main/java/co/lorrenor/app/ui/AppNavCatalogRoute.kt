package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.catalog.CatalogScreen

// Movie catalog destination; the item callback is cached in the composer until nav changes.
internal class AppNavCatalogRoute(
    private val factory: VMFactory,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                1488497867,
                changed,
                -1,
                "co.lorrenor.app.ui.LorreNorApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:393)"
            )
        }
        // This is the only cached callback here, and it is rebuilt on first composition or when
        // nav is a different instance.
        composer.startReplaceGroup(1800108637)
        val movieInvalid =
            composer.changedInstance(nav)
        val rememberedMovie = composer.rememberedValue()
        val onMovieClick = if (movieInvalid || rememberedMovie == Composer.Empty) {
            // The slug is inserted into the route as a path segment exactly as received.
            val movieAction: (String) -> Unit = { slug: String -> nav.navigate("movie/$slug") }
            composer.updateRememberedValue(movieAction)
            movieAction
        } else {
            rememberedMovie as Function1<String, Unit>
        }
        composer.endReplaceGroup()
        // "movie" is passed as a fixed literal, so this destination always shows the movie
        // catalog.
        CatalogScreen(
            factory,
            "movie",
            onMovieClick,
            composer,
            VMFactory.`$stable` or 0b110000
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
