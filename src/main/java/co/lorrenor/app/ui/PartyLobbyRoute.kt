/*
 * Shows the lobby for the code argument, using an empty code when it is absent. It routes the
 * screen's callbacks to navigation or subscription actions. When the room is ready, the room is
 * pushed and the lobby entry is removed.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.party.PartyLobbyScreen

internal class PartyLobbyRoute(
    private val factory: VMFactory,
    private val nav: NavHostController,
    private val subscriptionVm: SubscriptionViewModel,
    private val subSheet: MutableState<Boolean>,
) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val lobbyCode = entry.arguments?.getString("code") ?: ""
        PartyLobbyScreen(
            factory = factory, code = lobbyCode,
            onRoomReady = { code ->
                // The room replaces the lobby on the back stack.
                nav.navigate("party/room/$code") {
                    // popUpTo is given the route pattern, not the filled-in path. With inclusive
                    // set, the lobby itself is also popped, so back from the room lands below the
                    // lobby.
                    popUpTo("party/lobby/{code}") { inclusive = true }
                }
            },
            onBack = { nav.popBackStack() },
            onOpenSub = { subscriptionVm.resetPayment(); subSheet.value = true },
            onUpgrade = { planKey, username -> subscriptionVm.checkout(planKey, username) },
        )
    }
}
