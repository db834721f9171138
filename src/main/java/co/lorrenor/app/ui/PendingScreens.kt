package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/*
 * Temporary stand-ins for the screens and overlay parts the shell's routes call but that are not
 * in the build yet; each has exactly the signature its route (or LorreNorAppContent) calls and
 * shows a plain centred note. Each entry is removed when its feature issue lands, and the route
 * file gets back the import of the real screen that was taken out for it.
 */

/** The plain "coming soon" page every pending entry shows. */
@Composable
private fun Pending() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("به‌زودی", textAlign = TextAlign.Center)
    }
}

/** Temporary: the watch-party hub (issue 13, feature.party.PartyHubScreen). */
@Composable
fun PartyHubScreen(factory: VMFactory, onJoinCode: (String) -> Unit, onBack: () -> Unit) = Pending()


/** Temporary: a party's lobby (issue 13, feature.party.PartyLobbyScreen). */
@Composable
fun PartyLobbyScreen(
    factory: VMFactory,
    code: String,
    onRoomReady: (String) -> Unit,
    onBack: () -> Unit,
    onOpenSub: () -> Unit,
    onUpgrade: (String, String) -> Unit,
) = Pending()


/** Temporary: a party's room (issue 13, feature.player.PartyRoomScreen). */
@Composable
fun PartyRoomScreen(
    factory: VMFactory,
    session: SessionViewModel,
    partyCode: String,
    onBack: () -> Unit,
    onOpenSubscription: () -> Unit,
    onCheckout: (String, String) -> Unit,
    onProfile: () -> Unit,
    onSearchOpen: () -> Unit,
    onNotifications: () -> Unit,
    onWallet: () -> Unit,
) = Pending()


/** Temporary overlay part: a host's join-request card (issue 13, feature.party.PartyRequestCard); shows nothing. */
@Composable
fun PartyRequestCard(vm: PartyInvitesViewModel, onInvite: (String) -> Unit) {}

/** Temporary overlay part: an incoming party invite (issue 13, feature.party.PartyInviteModal); shows nothing. */
@Composable
fun PartyInviteModal(vm: PartyInvitesViewModel, onPublish: (String) -> Unit, onDemoteToPredecessor: () -> Unit) {}
