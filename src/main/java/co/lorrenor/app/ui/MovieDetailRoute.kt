/*
 * Shows the movie detail screen for a back stack entry. It reads the slug argument and turns each
 * screen callback into a navigation call, a subscription action or a sheet toggle. The
 * subscription view model and the sheet flag come from the caller, so setting the flag here opens
 * the sheet wherever that shared state is read.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.detail.MovieDetailScreen

internal class MovieDetailRoute(
    private val factory: VMFactory,
    private val session: SessionViewModel,
    private val nav: NavHostController,
    private val subscriptionVm: SubscriptionViewModel,
    private val subSheet: MutableState<Boolean>,
) {
    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or slug gives an empty slug instead of an exception, and the
        // screen is still composed with it.
        val movieSlug = entry.arguments?.getString("slug") ?: ""
        // Opening the subscription sheet first resets the payment state and only then sets the
        // shared flag to true, so the sheet shows after the reset.
        MovieDetailScreen(
            factory = factory, session = session, movieSlug = movieSlug,
            onWatchTitle = { slug, season, episode ->
                nav.navigate("watch/$slug?season=$season&episode=$episode")
            },
            onWatchParty = { code -> nav.navigate("party/lobby/$code") },
            onOpenSub = { subscriptionVm.resetPayment(); subSheet.value = true },
            onUpgrade = { planKey, username -> subscriptionVm.checkout(planKey, username) },
            onLogin = { nav.navigate("login") },
            onBack = { nav.popBackStack() },
            onOpenMovie = { slug -> nav.navigate("movie/$slug") },
            onOpenUser = { username -> nav.navigate("user/$username") },
            onOpenOffline = { id -> nav.navigate("offline/$id") },
            onOpenDownloads = { nav.navigate("downloads") },
        )
    }
}
