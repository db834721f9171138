package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.direct.ChatScreen

// Chat destination; navigation callbacks are cached in the composer until nav or subVm changes.
internal class AppNavChatRoute(
    private val factory: VMFactory,
    private val nav: NavHostController,
    private val subVm: SubscriptionViewModel,
    private val subSheetState: MutableState<Boolean>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // Trace start and end are both guarded by the same check, so they stay paired whether or
        // not tracing is on.
        if (isTraceInProgress()) {
            traceEventStart(
                1316239454,
                changed,
                -1,
                "co.lorrenor.app.ui.LorreNorApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:602)"
            )
        }
        // A missing or non-numeric threadId or userId falls back to 0 (for example "abc" gives 0),
        // and a missing username becomes an empty string.
        val threadId = it.arguments?.getString("threadId")?.toIntOrNull() ?: 0
        val userId = it.arguments?.getString("userId")?.toIntOrNull() ?: 0
        val username = it.arguments?.getString("username") ?: ""
        // Each callback has its own keyed group, and the groups stay in this order so each
        // rememberedValue reads the slot written for the same callback.
        composer.startReplaceGroup(1800551980)
        val backInvalid =
            composer.changedInstance(nav)
        val rememberedBack = composer.rememberedValue()
        // The callback is rebuilt on first composition (Composer.Empty) or when nav is a different
        // instance; otherwise the cached lambda is reused, so ChatScreen gets the same instance
        // across recompositions.
        val onBack = if (backInvalid || rememberedBack == Composer.Empty) {
            val backAction: () -> Unit = { nav.popBackStack() }
            composer.updateRememberedValue(backAction)
            backAction
        } else {
            rememberedBack as Function0<Unit>
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1800554294)
        val userInvalid =
            composer.changedInstance(nav)
        val rememberedUser = composer.rememberedValue()
        val onUserClick = if (userInvalid || rememberedUser == Composer.Empty) {
            // The id is inserted into the route as a path segment exactly as received.
            val userAction: (String) -> Unit = { other: String -> nav.navigate("user/$other") }
            composer.updateRememberedValue(userAction)
            userAction
        } else {
            rememberedUser as Function1<String, Unit>
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1800556861)
        val movieInvalid =
            composer.changedInstance(nav)
        val rememberedMovie = composer.rememberedValue()
        val onMovieClick = if (movieInvalid || rememberedMovie == Composer.Empty) {
            val movieAction: (String) -> Unit = { slug: String -> nav.navigate("movie/$slug") }
            composer.updateRememberedValue(movieAction)
            movieAction
        } else {
            rememberedMovie as Function1<String, Unit>
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1800559683)
        val partyInvalid =
            composer.changedInstance(nav)
        val rememberedParty = composer.rememberedValue()
        val onPartyClick = if (partyInvalid || rememberedParty == Composer.Empty) {
            val partyAction: (String) -> Unit =
                { code: String -> nav.navigate("party/lobby/$code") }
            composer.updateRememberedValue(partyAction)
            partyAction
        } else {
            rememberedParty as Function1<String, Unit>
        }
        composer.endReplaceGroup()
        composer.startReplaceGroup(1800562655)
        // Only subVm is checked here.
        val subscribeInvalid =
            composer.changedInstance(subVm)
        val rememberedSubscribe = composer.rememberedValue()
        val onSubscribe = if (subscribeInvalid || rememberedSubscribe == Composer.Empty) {
            // Payment state is reset before the sheet opens, so the sheet starts from a fresh
            // payment.
            val subscribeAction: () -> Unit = {
                subVm.resetPayment()
                subSheetState.value = true
            }
            composer.updateRememberedValue(subscribeAction)
            subscribeAction
        } else {
            rememberedSubscribe as Function0<Unit>
        }
        composer.endReplaceGroup()
        ChatScreen(
            factory,
            threadId,
            userId,
            username,
            onBack,
            onUserClick,
            onMovieClick,
            onPartyClick,
            onSubscribe,
            composer,
            VMFactory.`$stable`,
            0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
