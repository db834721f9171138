/*
 * Reads the watch target from the back stack entry and passes it to the watch landing screen,
 * whose callbacks either navigate by route string or set MutableState flags owned by the caller.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.player.WatchLandingScreen

class WatchLandingRoute(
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
        // Missing values never reach the screen as null: slug and v fall back to "", and season
        // and episode to 0, since Bundle.getInt returns 0 for an absent key and the elvis covers a
        // null bundle.
        val slug = e.arguments?.getString("slug").orEmpty()
        val season = e.arguments?.getInt("season") ?: 0
        val episode = e.arguments?.getInt("episode") ?: 0
        val v = e.arguments?.getString("v").orEmpty()
        // onBack navigates forward to "login" rather than popping, while onPopBack and
        // onPopBackRoot each pop one entry; the party lobby, offline and movie routes put the
        // passed code, id or slug into the path.
        WatchLandingScreen(
            factory = factory,
            session = session,
            slug = slug,
            season = season,
            episode = episode,
            sourceId = v,
            onBack = { nav.navigate("login") },
            onOpenSubscription = {
                subVm.resetPayment()
                subSheet.value = true
            },
            onPopBack = { nav.popBackStack() },
            onPopBackRoot = { nav.popBackStack() },
            onMovie = { s -> nav.navigate("movie/$s") },
            onPartyLobby = { code -> nav.navigate("party/lobby/$code") },
            onCheckout = { planKey, username -> subVm.checkout(planKey, username) },
            onProfile = { if (session.isLoggedIn()) nav.navigate("profile") else signInOverProfile(nav) { nav.navigate("profile") } },
            onSearchOpen = { searchOpen.value = true },
            onNotifications = { notifSheet.value = true },
            onWallet = { nav.navigate("wallet") },
            onOffline = { id -> nav.navigate("offline/$id") },
            onDownloads = { nav.navigate("downloads") },
        )
    }
}
