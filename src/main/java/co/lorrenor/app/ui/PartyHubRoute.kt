/*
 * Shows the party hub and maps its callbacks onto navigation: a join code opens that lobby route,
 * and back pops the stack.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.party.PartyHubScreen

internal class PartyHubRoute(
    private val factory: VMFactory,
    private val nav: NavHostController,
) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The scope and entry parameters are not read here.
        PartyHubScreen(
            factory = factory,
            onJoinCode = { code -> nav.navigate("party/lobby/$code") },
            onBack = { nav.popBackStack() },
        )
    }
}
