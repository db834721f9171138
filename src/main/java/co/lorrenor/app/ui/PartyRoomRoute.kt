/*
 * Connects the party room screen to navigation and to caller-owned state: the three MutableState
 * flags live outside this class, so setting one true here reaches whoever reads it, while checkout
 * goes through the shared SubscriptionViewModel.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.player.PartyRoomScreen

class PartyRoomRoute(
    private val factory: VMFactory,
    private val session: SessionViewModel,
    private val nav: NavHostController,
    private val subVm: SubscriptionViewModel,
    private val subSheet: MutableState<Boolean>,
    private val searchOpen: MutableState<Boolean>,
    private val notifSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        // A missing argument bundle or "code" key gives an empty party code rather than null.
        val code = e.arguments?.getString("code").orEmpty()
        // Payment is reset before the sheet flag is raised; signed-out profile taps go through
        // signInOverProfile, passing navigation to "profile" as the follow-up.
        PartyRoomScreen(
            factory = factory,
            session = session,
            partyCode = code,
            onBack = { nav.popBackStack() },
            onOpenSubscription = {
                subVm.resetPayment()
                subSheet.value = true
            },
            onCheckout = { planKey, username -> subVm.checkout(planKey, username) },
            onProfile = { if (session.isLoggedIn()) nav.navigate("profile") else signInOverProfile(nav) { nav.navigate("profile") } },
            onSearchOpen = { searchOpen.value = true },
            onNotifications = { notifSheet.value = true },
            onWallet = { nav.navigate("wallet") },
        )
    }
}
