package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Resultados de búsqueda (recibe el query por argumento). */
internal fun searchDestination(
    factory: VMFactory,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { e ->
    val q = e.arguments?.getString("q") ?: ""
    SearchScreen(
        factory = factory,
        initialQuery = q,
        onMovie = { slug -> nav.navigate("movie/$slug") },
        onBack = { nav.popBackStack() },
    )
}
