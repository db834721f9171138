package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.support.SupportScreen

/** Pantalla de soporte. */
internal fun supportDestination(
    factory: VMFactory,
    session: SessionViewModel,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SupportScreen(
        factory = factory,
        session = session,
        onToLogin = { nav.navigate("login") },
        onBack = { nav.popBackStack() },
        onToMovie = { slug -> nav.navigate("movie/$slug") },
    )
}
