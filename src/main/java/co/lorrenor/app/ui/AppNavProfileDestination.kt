/*
 * Hosts the user's own profile screen, passing the view-model factory and session view model
 * through and mapping each profile action to a route on the nav controller.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.profile.MyProfileScreen

internal class AppNavProfileDestination(
    private val factory: VMFactory,
    private val model: SessionViewModel,
    private val nav: NavHostController,
) {
    @Composable fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // Each callback is remembered with nav as key, so it is rebuilt only when the controller
        // changes, not on every recomposition.
        val onLogin = remember(nav) { { nav.navigate("login") } }
        val onSettings = remember(nav) { { nav.navigate("settings") } }
        val onPeople = remember(nav) { { nav.navigate("people") } }
        val onWatchParty = remember(nav) { { nav.navigate("watchparty") } }
        val onWallet = remember(nav) { { nav.navigate("wallet") } }
        // User and movie routes embed their argument, so "u42" gives "user/u42".
        val onUser = remember(nav) { { u: String -> nav.navigate("user/$u") } }
        val onMovie = remember(nav) { { slug: String -> nav.navigate("movie/$slug") } }
        MyProfileScreen(factory = factory, model = model, onLogin = onLogin, onSettings = onSettings, onPeople = onPeople, onWatchParty = onWatchParty, onWallet = onWallet, onUser = onUser, onMovie = onMovie)
    }
}
