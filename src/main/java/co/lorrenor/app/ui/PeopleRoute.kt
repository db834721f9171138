/*
 * Shows the people screen with two navigation callbacks: a user tap pushes a user route and back
 * pops one entry.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.social.PeopleScreen

/** People screen. */
class PeopleRoute(
    private val factory: VMFactory,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keyed on nav so recomposition reuses the lambda; user "sam" navigates to "user/sam".
        val onUser = remember(nav) { { u: String -> nav.navigate("user/$u") } }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        PeopleScreen(factory, onUser, onBack)
    }
}
