package co.lorrenor.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import co.lorrenor.app.feature.profile.UserProfileScreen

/** Perfil de usuario (recibe el username por argumento). */
internal fun userProfileDestination(
    factory: VMFactory,
    session: SessionViewModel,
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheet: MutableState<Boolean>,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { e ->
    val username = e.arguments?.getString("username") ?: ""
    UserProfileScreen(
        factory = factory,
        session = session,
        username = username,
        onBack = { nav.popBackStack() },
        onMessage = { userId, uname -> nav.navigate("chat/0/$userId/$uname") },
        onLogin = { nav.navigate("login") },
        onUser = { u -> nav.navigate("user/$u") },
        onMovie = { slug -> nav.navigate("movie/$slug") },
        onGiftCheckout = { planKey, username ->
            subVm.checkout(planKey, username)
        },
        onPick = { code -> nav.navigate("party/lobby/$code") },
        onDone = {
            // Reinicia el pago y vuelve a mostrar la sheet de suscripción.
            subVm.resetPayment()
            subSheet.value = true
        },
    )
}
