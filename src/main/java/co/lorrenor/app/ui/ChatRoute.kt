/*
 * Opens a direct-message chat from its back-stack entry: the room, user id and username come from
 * route arguments, and each navigation action becomes a remembered callback that pushes a route or
 * pops back.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.direct.ChatScreen

/** Direct-message chat. */
class ChatRoute(
    private val factory: VMFactory,
    private val nav: NavHostController,
    private val subscriptionVm: SubscriptionViewModel,
    private val subSheetState: MutableState<Boolean>,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing or non-numeric userId, such as "abc", falls back to 0; threadId below is
        // parsed the same way.
        val otherUserId = entry.arguments?.getString("userId")?.toIntOrNull() ?: 0
        val otherUsername = entry.arguments?.getString("username") ?: ""
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onUser = remember(nav) { { u: String -> nav.navigate("user/$u") } }
        val onMovie = remember(nav) { { slug: String -> nav.navigate("movie/$slug") } }
        val onParty = remember(nav) { { code: String -> nav.navigate("party/lobby/$code") } }
        // Clears payment state before raising the shared sheet flag; the flag's MutableState is
        // owned by the caller, so the change is visible outside this route.
        val onSubscribe = remember(subscriptionVm) {
            {
                subscriptionVm.resetPayment()
                subSheetState.value = true
            }
        }
        ChatScreen(
            factory = factory,
            roomId = entry.arguments?.getString("threadId")?.toIntOrNull() ?: 0,
            otherUserId = otherUserId,
            otherUsername = otherUsername,
            onBack = onBack,
            onUser = onUser,
            onMovie = onMovie,
            onParty = onParty,
            onSubscribe = onSubscribe,
        )
    }
}
