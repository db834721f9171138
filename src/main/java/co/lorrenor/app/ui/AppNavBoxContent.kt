/*
 * Draws the app's main content area: an outer box with the ambient background, an inner box that
 * keeps content clear of the status bar and may show the live-reaction backdrop, and a NavHost
 * that maps each route string to its screen function. All state arrives through the constructor
 * and is handed to the screens. The three MutableState flags for the subscription sheet, search
 * and notifications sheet are passed into the screens, so a screen can open them by setting the
 * value while the flags stay owned outside this class.
 */
package co.lorrenor.app.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import co.lorrenor.app.designsystem.clearOfStatusBar
import co.lorrenor.app.designsystem.Immersive
import co.lorrenor.app.designsystem.ambientBackground
import co.lorrenor.app.feature.social.reactionBackdrop

// Inhalt der App-Box: Hintergrund, Live-Reaction-Backdrop und der NavHost mit allen Routen.
internal class AppNavBoxContent(
    private val dark: Boolean,
    private val partyVm: PartyInvitesViewModel,
    private val route: String?,
    private val immersive: Immersive,
    private val nav: NavHostController,
    private val factory: VMFactory,
    private val session: SessionViewModel,
    private val subVm: SubscriptionViewModel,
    private val subSheet: MutableState<Boolean>,
    private val searchOpen: MutableState<Boolean>,
    private val notifSheet: MutableState<Boolean>,
) {
    /**
     * Declared as an operator, so callers can write content(scope) instead of
     * content.invoke(scope).
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // The dark flag only selects the ambient background style here. It is not forwarded to any
        // screen.
        Box(modifier = Modifier.fillMaxSize().ambientBackground(dark)) {
        // Kette "Inhalt → clearOfStatusBar → reactionBackdrop". Der Backdrop ist nur aktiv, wenn eine
        // Live-Reaction vorliegt und die aktuelle Route nicht nur den Reaction-Chip zeigt.
        val liveReactionShown = partyVm.liveReaction != null && !reactionChipOnly(route)
        // liveReactionShown is recomputed on each composition from partyVm.liveReaction and the
        // current route. It is false whenever there is no live reaction.
        Box(modifier = Modifier.fillMaxSize().clearOfStatusBar(immersive).reactionBackdrop(liveReactionShown)) {
        // The host starts at "home". The four default lambdas apply to every destination that
        // passes no transitions of its own. Only offline, party/room and watch override them.
        // Forward entry fades in over 190 ms while scaling from 0.985 up to 1. Going back, the
        // leaving screen fades out over 140 ms while shrinking to 0.985.
        NavHost(
            navController = nav,
            startDestination = "home",
            // Standard-Übergänge: Fade, beim Vorwärts-Einblenden und Zurück-Ausblenden mit leichtem Scale (0.985).
            enterTransition = { fadeIn(tween(190)) + scaleIn(tween(190), initialScale = 0.985f) },
            exitTransition = { fadeOut(tween(140)) },
            popEnterTransition = { fadeIn(tween(160)) },
            popExitTransition = { fadeOut(tween(140)) + scaleOut(tween(140), targetScale = 0.985f) },
        ) {
            // As the start destination, "home" is the first entry on the back stack.
            composable("home") { homeScreen(factory, nav) }
            // Library and downloads receive only the nav controller.
            composable("library") { libraryScreen(nav) }
            // Offline-Downloads
            composable("downloads") { downloadsScreen(nav) }
            // Offline-Player; nur Fade-Übergänge.
            composable(
                "offline/{id}",
                enterTransition = { fadeIn(tween(150)) },
                exitTransition = { fadeOut(tween(120)) },
                popEnterTransition = { fadeIn(tween(120)) },
                popExitTransition = { fadeOut(tween(120)) },
            ) { offlineScreen(nav) }
            // Movies and series both get the factory and nav, and no session.
            composable("movies") { moviesScreen(factory, nav) }
            composable("series") { seriesScreen(factory, nav) }
            // Profile, settings, devices and support all receive the session view model.
            composable("profile") { profileScreen(factory, session, nav) }
            // Einstellungen-Seite + Benachrichtigungen darin.
            composable("settings") { settingsScreen(factory, session, nav) }
            // The whole string is a literal path with no argument placeholders, so it is matched
            // separately from "settings".
            composable("settings/notifications") { notificationsSettingsScreen(nav) }
            // Angemeldete Geräte.
            composable("devices") { devicesScreen(factory, session, nav) }
            // Kundensupport.
            composable("support") { supportScreen(factory, session, nav) }
            // Globale Suche, Query-Param "q".
            composable(
                route = "search?q={q}",
                arguments = listOf(navArgument("q") { type = NavType.StringType; defaultValue = "" }),
            ) { searchScreen(factory, nav) }
            // No arguments list is given here, so {username} and {slug} are read as plain string
            // path arguments.
            composable("user/{username}") { userScreen(factory, session, nav, subVm, subSheet) }
            composable("movie/{slug}") { movieScreen(factory, session, nav, subVm, subSheet) }
            // Unlike the lobby and room routes below, "watchparty" carries no code segment.
            composable("watchparty") { watchPartyScreen(factory, nav) }
            // Watchparty: Pre-Call-Lobby, danach Raum.
            composable("party/lobby/{code}") { partyLobbyScreen(factory, nav, subVm, subSheet) }
            // Watchparty-Raum; nur Fade-Übergänge.
            composable(
                "party/room/{code}",
                enterTransition = { fadeIn(tween(150)) },
                exitTransition = { fadeOut(tween(120)) },
                popEnterTransition = { fadeIn(tween(120)) },
                popExitTransition = { fadeOut(tween(120)) },
            ) { partyRoomScreen(factory, session, nav, subVm, subSheet, searchOpen, notifSheet) }
            // Watch-Route + optionale Episoden-Args (season, episode) + v. Default 0 = Film.
            composable(
                route = "watch/{slug}?season={season}&episode={episode}&v={v}",
                arguments = listOf(
                    navArgument("season") { type = NavType.IntType; defaultValue = 0 },
                    navArgument("episode") { type = NavType.IntType; defaultValue = 0 },
                    navArgument("v") { type = NavType.StringType; defaultValue = "" },
                ),
                enterTransition = { fadeIn(tween(150)) },
                exitTransition = { fadeOut(tween(120)) },
                popEnterTransition = { fadeIn(tween(120)) },
                popExitTransition = { fadeOut(tween(120)) },
            ) { watchScreen(factory, session, nav, subVm, subSheet, searchOpen, notifSheet) }
            // Login and register both get the factory, the session and nav.
            composable("login") { loginScreen(factory, session, nav) }
            composable("register") { registerScreen(factory, session, nav) }
            // "direct" = DM-Inbox, "people" = Personen-Verzeichnis.
            composable("direct") { directScreen(factory, nav) }
            // The people directory gets only the factory and nav.
            composable("people") { peopleScreen(factory, nav) }
            // Zwei Chat-Routen: Paar (userId) und Thread.
            composable("chat/{userId}/{username}") { chatScreen(factory, nav, subVm, subSheet) }
            // The two chat routes differ only in segment count. For example, "chat/7/ana" matches
            // the pair route above, while "chat/3/7/ana" matches this thread route.
            composable("chat/{threadId}/{userId}/{username}") { threadChatScreen(factory, nav, subVm, subSheet) }
            // In the gateway route below, both query args default to "". Navigating to a bare
            // "gateway" therefore yields url = "" and ref = "".
            composable("wallet") { walletScreen(factory, session, nav) }
            // Payment-Rückkehr mit den Args "url" und "ref".
            composable(
                route = "gateway?url={url}&ref={ref}",
                arguments = listOf(
                    navArgument("url") { type = NavType.StringType; defaultValue = "" },
                    navArgument("ref") { type = NavType.StringType; defaultValue = "" },
                ),
            ) { gatewayScreen(nav, subVm, session, subSheet) }
        }
        } // Ende reactionBackdrop-Inhalt-Box
        }
    }

}
