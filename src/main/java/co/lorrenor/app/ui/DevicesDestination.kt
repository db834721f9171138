package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.account.DevicesScreen

/** Pantalla de dispositivos. */
internal fun devicesDestination(
    factory: VMFactory,
    session: SessionViewModel,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    DevicesScreen(
        factory = factory,
        session = session,
        onToLogin = { nav.navigate("login") },
        onBack = { nav.popBackStack() },
    )
}
