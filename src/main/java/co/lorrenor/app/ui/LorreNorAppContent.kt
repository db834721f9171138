/*
 * Draws the app shell over the current screen inside one full-size Box: the top and bottom bars on
 * top-level tab routes, then the sheet host, search drawer, notification and subscription sheets,
 * party overlays and a session-conflict dialog. The caller owns all the state. searchOpen,
 * notifSheet and subSheet are flags: callbacks set them to true to show an overlay and back to
 * false to close it. Navigation goes through the shared NavHostController with string routes such
 * as "movie/$slug" or "party/room/$code". Box children declared later draw above earlier ones, so
 * the sheets and dialogs sit over the bars.
 */
package co.lorrenor.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import co.lorrenor.app.data.NotificationTarget
import co.lorrenor.app.data.UserDto
import co.lorrenor.app.designsystem.BarInsets
import co.lorrenor.app.designsystem.DownloadBadge
import co.lorrenor.app.designsystem.FpBottomBar
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.SheetHost
import co.lorrenor.app.designsystem.SheetHostLayer
import co.lorrenor.app.designsystem.SheetSignal
import co.lorrenor.app.feature.notifications.NotificationsSheet
import co.lorrenor.app.feature.party.PartyInviteModal
import co.lorrenor.app.feature.party.PartyRequestCard
import co.lorrenor.app.feature.social.LiveReactionLayer
import co.lorrenor.app.feature.subscription.SubscriptionSheet

// ──────────────────────────────────────────────────────────────────────────────
// The app shell content (top bar, bottom bar, sheets, overlays). Receives the
// shell values already computed by the caller, plus the VMs + state it observes.
// ──────────────────────────────────────────────────────────────────────────────
@Composable
internal fun LorreNorAppContent(
    isTopTab: Boolean,
    ownsItsHeader: Boolean,
    barInsets: BarInsets,
    sheetHost: SheetHost,
    factory: VMFactory,
    nav: NavHostController,
    session: SessionViewModel,
    openTarget: (NotificationTarget) -> Unit,
    subVm: SubscriptionViewModel,
    partyVm: PartyInvitesViewModel,
    route: String?,
    topBarSolid: Boolean,
    downloadBadge: DownloadBadge,
    user: State<UserDto?>,
    searchOpen: MutableState<Boolean>,
    notifSheet: MutableState<Boolean>,
    subSheet: MutableState<Boolean>,
    sheetSignal: SheetSignal,
) {
    // statusBarsPadding applies to the whole Box, so every child, overlays included, starts below
    // the status bar.
    Box(Modifier
        .fillMaxSize()
        .statusBarsPadding()
    ) {
        // Bars only on top-level tab routes; the top bar is skipped when the screen owns its header.
        if (isTopTab) {
            if (!ownsItsHeader) {
                // The VPN hint further down is offset by barInsets.topBar minus 10 dp, so it tucks
                // slightly under this bar's bottom edge. Its visible flag is false exactly when
                // this bar is drawn, so the two never show together.
                Box(Modifier.align(Alignment.TopCenter)) {
                    // tier falls back to "none" without a subscription. The profile name and tier
                    // are passed only on the "profile" route, so on "home" both are null. The
                    // download badge is passed only for routes in downloadIconTabs.
                    FpTopBar(
                        tier = session.subscription?.tier ?: "none",
                        notifCount = session.unreadCount,
                        solid = topBarSolid,
                        profileName = if (route == "profile") user.value?.username else null,
                        profileTier = if (route == "profile") session.subscription?.tier else null,
                        isProfile = route == "profile",
                        onSearch = { searchOpen.value = true },
                        onNotifications = { notifSheet.value = true },
                        onProfileLogin = {
                            // Signed in opens the subscription sheet; otherwise go to login.
                            if (session.isLoggedIn()) { subVm.resetPayment(); subSheet.value = true }
                            else nav.navigate("login")
                        },
                        onWallet = { nav.navigate("wallet") },
                        downloadBadge = if (route in downloadIconTabs) downloadBadge else null,
                        onDownloads = { nav.navigate("downloads") },
                    )
                }
            }

            // This Box stays bottom-aligned even when the bar inside it is hidden, so the bar
            // reappears in place once no sheet is open.
            Box(Modifier.align(Alignment.BottomCenter)) {
                // The bottom bar is hidden while a sheet is open.
                if (!sheetSignal.anyOpen) FpBottomBar(
                    active = route,
                    memberAvatar = user.value?.avatar_url,
                    dmBadge = session.dmUnread,
                    onTab = { route2 ->
                        if (route2 == "profile" && !session.isLoggedIn()) {
                            // Profile tab while logged out: sign in over the current screen first.
                            signInOverProfile(nav) {
                                // This navigation runs only inside the callback given to
                                // signInOverProfile. It uses the same back-stack options as a
                                // normal tab switch.
                                nav.navigate(route2) {
                                    popUpTo("home"); launchSingleTop = true
                                }
                            }
                        } else if (route != route2) {
                            // Tapping the active tab does nothing because route equals route2.
                            // popUpTo("home") pops everything above home without removing home, so
                            // home → search → downloads leaves a back stack of home, downloads.
                            // launchSingleTop prevents a second copy of the target.
                            nav.navigate(route2) {
                                popUpTo("home"); launchSingleTop = true
                            }
                        }
                    },
                )
            }
        }

        // VPN playback hint, placed just under the top bar.
        VpnPlaybackHint(
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = barInsets.topBar - 10.dp),
            visible = !(isTopTab && !ownsItsHeader),
        )

        // Declared after the bars, so the hosted sheets draw over them.
        SheetHostLayer(sheetHost)

        // Search drawer: a pick or a submitted query closes it and navigates.
        if (searchOpen.value) {
            // Uri.encode keeps characters such as spaces or & from breaking the route argument, so
            // "tom & jerry" becomes "tom%20%26%20jerry".
            SearchDrawer(
                factory = factory,
                onMovie = { slug ->
                    searchOpen.value = false
                    nav.navigate("movie/$slug")
                },
                onFullResults = { q ->
                    searchOpen.value = false
                    nav.navigate("search?q=${Uri.encode(q)}")
                },
                onClose = { searchOpen.value = false },
            )
        }

        // Notifications sheet, opened from the top bar bell.
        if (notifSheet.value) {
            // Every callback clears notifSheet before acting, so the sheet leaves composition
            // before the login or target navigation happens.
            NotificationsSheet(
                factory = factory,
                session = session,
                onLogin = { notifSheet.value = false; nav.navigate("login") },
                onClose = { notifSheet.value = false },
                onOpen = { target ->
                    notifSheet.value = false
                    openTarget(target)
                },
            )
        }

        // Subscription sheet.
        if (subSheet.value) {
            // Payment state is reset both when the sheet is opened and when it is dismissed.
            SubscriptionSheet(
                vm = subVm,
                currentTier = session.subscription,
                onDismiss = { subSheet.value = false; subVm.resetPayment() },
            )
        }

        // Party requests and invites, available from any shell screen.
        PartyRequestCard(
            vm = partyVm,
            onInvite = { code -> nav.navigate("party/room/$code") },
        )
        // onDemoteToPredecessor opens the subscription sheet the same way the top bar's profile
        // action does for a signed-in user.
        PartyInviteModal(
            vm = partyVm,
            onPublish = { code -> nav.navigate("party/lobby/$code") },
            onDemoteToPredecessor = { subVm.resetPayment(); subSheet.value = true },
        )
        // The reaction comes from partyVm, and onDone reports back to it through reactionDone.
        // chip is chosen per route.
        LiveReactionLayer(
            reaction = partyVm.liveReaction,
            chip = reactionChipOnly(route),
            onDone = { partyVm.reactionDone() },
        )

        // Observe the session again whenever the login state changes.
        LaunchedEffect(session.isLoggedIn()) { observeSession(session) }
        // Copied into a local so the null check lets conflict.device be read without going through
        // the nullable property again.
        val conflict = session.sessionConflict
        if (conflict != null) {
            // The secondary action depends on sessionDisplaced. A displaced session logs out;
            // otherwise the conflict is dismissed and settings opens.
            SessionConflictDialog(
                otherDevice = conflict.device,
                displaced = session.sessionDisplaced,
                onKeepThis = { session.keepThisDevice() },
                onSecondary = {
                    if (session.sessionDisplaced) session.logout()
                    else {
                        session.dismissSessionConflict()
                        nav.navigate("settings")
                    }
                },
            )
        }
    }
}
