package co.lorrenor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.NotificationTarget
import co.lorrenor.app.designsystem.BarInsets
import co.lorrenor.app.designsystem.DownloadBadge
import co.lorrenor.app.designsystem.FpBarHeight
import co.lorrenor.app.designsystem.FpBottomBarHeight
import co.lorrenor.app.designsystem.Immersive
import co.lorrenor.app.designsystem.LocalBarInsets
import co.lorrenor.app.designsystem.LocalHomeAtTop
import co.lorrenor.app.designsystem.LocalImmersive
import co.lorrenor.app.designsystem.LocalSheetHost
import co.lorrenor.app.designsystem.LocalSheetSignal
import co.lorrenor.app.designsystem.LocalWishlist
import co.lorrenor.app.designsystem.SheetHost
import co.lorrenor.app.designsystem.SheetSignal
import co.lorrenor.app.designsystem.WishlistController
import co.lorrenor.app.designsystem.glass.GlassSource
import co.lorrenor.app.designsystem.glass.LocalGlassBackdrop
import co.lorrenor.app.designsystem.glass.LocalGlassTier
import co.lorrenor.app.designsystem.glass.rememberGlassBackdrop
import co.lorrenor.app.designsystem.glass.rememberGlassTier
import co.lorrenor.app.feature.catalog.CatalogScreen
import co.lorrenor.app.feature.direct.ChatScreen
import co.lorrenor.app.feature.player.OfflinePlayerScreen
import co.lorrenor.app.feature.push.PushOpen
import co.lorrenor.app.feature.wallet.WalletScreen
import co.lorrenor.app.feature.web.WebScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull

/**
 * The app shell: one nav controller, the content box with every route ([AppNavBoxContent])
 * and over it the bars, sheets and overlays ([LorreNorAppContent]). It provides the
 * design-system locals the screens read, owns the view models the overlays share, polls for
 * party invites, hands a checkout over to the payment page and opens what a notification tap or
 * an open request names.
 */
@Composable
fun LorreNorApp(factory: VMFactory, session: SessionViewModel) {
    val nav = rememberNavController()
    val context = LocalContext.current
    val entry = nav.currentBackStackEntryAsState().value
    // The route pattern ("movie/{slug}"), not the filled-in path.
    val route = entry?.destination?.route
    val subVm: SubscriptionViewModel = viewModel(factory = factory)
    val partyVm: PartyInvitesViewModel = viewModel(factory = factory)
    val searchOpen = remember { mutableStateOf(false) }
    val notifSheet = remember { mutableStateOf(false) }
    val subSheet = remember { mutableStateOf(false) }
    // Home publishes here whether its list sits at the top; the top bar turns solid once it doesn't.
    val homeAtTop = remember { mutableStateOf(true) }
    val isTopTab = route in topTabs
    val ownsItsHeader = route in ownHeaders
    val topBarSolid = route != "home" || !homeAtTop.value
    val barInsets = BarInsets(
        topBar = FpBarHeight,
        bottomBar = FpBottomBarHeight + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
    )
    val sheetHost = remember { SheetHost() }
    val sheetSignal = remember { SheetSignal() }
    // Idle until the download engine reports progress.
    val downloadBadge = remember { DownloadBadge(progress = null, busy = false) }
    val user = remember(session) { derivedStateOf { session.state.value.user } }
    val dark = true
    val immersive = remember { Immersive() }
    val glassTier = rememberGlassTier()
    val glassBackdrop = rememberGlassBackdrop()
    val wishlist = remember(session, nav) {
        WishlistController(
            isLoggedIn = { session.isLoggedIn() },
            toggle = { id -> (factory.container.contentRepository.toggleWishlist(id) as? ApiResult.Success)?.data?.in_wishlist },
            onNeedLogin = { nav.navigate("login") },
        )
    }
    // Forwards a tapped notification target to onNotificationTarget with the captured navigation,
    // view models, both states and context.
    val openTarget: (NotificationTarget) -> Unit = remember(nav, subVm, session, context) {
        { target -> onNotificationTarget(nav, subVm, subSheet, notifSheet, session, context, target) }
    }

    // Party invites, host requests and reactions, polled while the shell is up; the room on
    // screen never counts as a new invite.
    val loggedIn = session.isLoggedIn()
    LaunchedEffect(loggedIn) {
        while (true) {
            partyVm.poll()
            delay(PARTY_POLL_MS)
        }
    }
    val roomCode = if (route == "party/room/{code}") entry?.arguments?.getString("code").orEmpty() else ""
    LaunchedEffect(roomCode) { partyVm.suppressRoom(roomCode) }

    // Clears a pending session conflict once the user is logged in.
    LaunchedEffect(loggedIn) {
        // When the user is not logged in, the pending conflict is left as is for a later run.
        if (session.isLoggedIn()) {
            session.consumeSessionConflict()
        }
    }
    // A block waiting for sign-in (signInOverProfile) runs once it has happened.
    LaunchedEffect(loggedIn) {
        if (loggedIn) afterSignIn?.also { afterSignIn = null }?.invoke()
    }

    // A checkout hands over to the payment page; the sheet comes back when the page is left.
    val gateway = subVm.gateway
    LaunchedEffect(gateway) {
        val handOff = subVm.consumeGateway() ?: return@LaunchedEffect
        subSheet.value = false
        nav.navigate("gateway?url=${Uri.encode(handOff.url)}&ref=${Uri.encode(handOff.ref)}")
    }

    // Open requests (an fp_open extra names a route) and notification taps.
    LaunchedEffect(nav) {
        OpenRequests.pending.filterNotNull().collect { request ->
            OpenRequests.pending.value = null
            runCatching { nav.navigate(request) }
        }
    }
    LaunchedEffect(nav) {
        PushOpen.pending.filterNotNull().collect { tap ->
            PushOpen.pending.value = null
            openTarget(tap.target)
        }
    }

    CompositionLocalProvider(
        LocalBarInsets provides barInsets,
        LocalImmersive provides immersive,
        LocalWishlist provides wishlist,
        LocalSheetHost provides sheetHost,
        LocalSheetSignal provides sheetSignal,
        LocalGlassTier provides glassTier,
        LocalGlassBackdrop provides glassBackdrop,
        LocalHomeAtTop provides homeAtTop,
    ) {
        Box(Modifier.fillMaxSize()) {
            // The routes are the source the glass bars and sheets refract.
            GlassSource(glassBackdrop, Modifier.fillMaxSize()) {
                AppNavBoxContent(dark, partyVm, route, immersive, nav, factory, session, subVm, subSheet, searchOpen, notifSheet)(this)
            }
            LorreNorAppContent(
                isTopTab = isTopTab,
                ownsItsHeader = ownsItsHeader,
                barInsets = barInsets,
                sheetHost = sheetHost,
                factory = factory,
                nav = nav,
                session = session,
                openTarget = openTarget,
                subVm = subVm,
                partyVm = partyVm,
                route = route,
                topBarSolid = topBarSolid,
                downloadBadge = downloadBadge,
                user = user,
                searchOpen = searchOpen,
                notifSheet = notifSheet,
                subSheet = subSheet,
                sheetSignal = sheetSignal,
            )
        }
    }
}

/** Routes that show the shell's bars. */
private val topTabs = setOf("home", "movies", "series", "direct", "profile", WATCH_ROUTE, "party/room/{code}")

/** Top-tab routes that draw their own header, so the shell's top bar stays away. */
private val ownHeaders = setOf(WATCH_ROUTE, "party/room/{code}")

/** Tabs whose top bar carries the downloads icon. */
internal val downloadIconTabs = setOf("home", "movies", "series")

private const val WATCH_ROUTE = "watch/{slug}?season={season}&episode={episode}&v={v}"

/** How often party invites, host requests and reactions are polled. */
private const val PARTY_POLL_MS = 5_000L

/** How often the unread counts are refreshed while signed in. */
private const val UNREAD_POLL_MS = 60_000L

/** On playing routes a live reaction shows as a chip only, without the full-screen burst. */
internal fun reactionChipOnly(route: String?): Boolean =
    route == WATCH_ROUTE || route == "party/room/{code}" || route == "offline/{id}"

/** What runs once the sign-in opened by [signInOverProfile] has succeeded. */
private var afterSignIn: (() -> Unit)? = null

/** Opens sign-in over the current screen and runs [then] once the user is signed in. */
internal fun signInOverProfile(nav: NavHostController, then: () -> Unit) {
    afterSignIn = then
    nav.navigate("login")
}

/**
 * Keeps the session's figures fresh while the sign-in state holds: the user and the
 * subscription at once, the unread counts now and every [UNREAD_POLL_MS] after.
 */
internal suspend fun observeSession(session: SessionViewModel) {
    session.onAuthenticated()
    while (true) {
        delay(UNREAD_POLL_MS)
        session.refreshUnread()
    }
}

/**
 * Opens what a notification points at: a title, a person, a party, a conversation, a ticket, the
 * wallet, the subscription sheet, the notification list, or a web page.
 */
internal fun onNotificationTarget(
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheet: MutableState<Boolean>,
    notifSheet: MutableState<Boolean>,
    session: SessionViewModel,
    context: Context,
    target: NotificationTarget,
) {
    when (target.kind) {
        "bell" -> notifSheet.value = true
        "movie", "title", "episode" -> if (target.slug.isNotBlank()) nav.navigate("movie/${target.slug}")
        "user", "follow", "profile" -> if (target.username.isNotBlank()) nav.navigate("user/${target.username}")
        "party", "watch_party" -> if (target.code.isNotBlank()) nav.navigate("party/lobby/${target.code}")
        "direct", "dm", "conversation" -> when {
            target.thread_id > 0 -> nav.navigate("chat/${target.thread_id}/${target.user_id}/${target.username}")
            else -> nav.navigate("direct")
        }
        "ticket", "support" -> nav.navigate("support")
        "wallet" -> nav.navigate("wallet")
        "devices", "security" -> nav.navigate("devices")
        "subscription" -> if (session.isLoggedIn()) { subVm.resetPayment(); subSheet.value = true } else nav.navigate("login")
        "url" -> if (target.url.isNotBlank()) runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // A target flagged as DM requests opens the inbox.
        else -> if (target.requests) nav.navigate("direct")
    }
}

/** The back-stack entry being composed: NavHost provides it as the owner of its destination. */
@Composable
private fun currentEntry(): NavBackStackEntry = LocalViewModelStoreOwner.current as NavBackStackEntry

// ── Route helpers, one per NavHost destination (AppNavBoxContent) ──

@Composable
internal fun AnimatedContentScope.homeScreen(factory: VMFactory, nav: NavHostController) {
    with(AppNavHomeDestination(factory, nav)) { Content(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.libraryScreen(nav: NavHostController) {
    WatchLibraryRoute(nav)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.downloadsScreen(nav: NavHostController) {
    DownloadsRoute(nav)(this, currentEntry())
}

// Offline player destination; switching titles or opening downloads replaces the current entry.
@Composable
internal fun AnimatedContentScope.offlineScreen(nav: NavHostController) {
    // A missing id becomes an empty string.
    val id = currentEntry().arguments?.getString("id") ?: ""
    // The Boolean returned by popBackStack is discarded.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack(); Unit } }
    val onOpenOther: (String) -> Unit = remember(nav) {
        { other: String ->
            nav.navigate("offline/$other") { popUpTo("offline/{id}") { inclusive = true } }
            Unit
        }
    }
    val onOpenDownloads: () -> Unit = remember(nav) {
        { nav.navigate("downloads") { popUpTo("downloads") { inclusive = true } } }
    }
    OfflinePlayerScreen(
        id,
        onBack,
        onOpenOther,
        onOpenDownloads,
    )
}

// Movie catalog destination; the item callback is kept until nav changes.
@Composable
internal fun AnimatedContentScope.moviesScreen(factory: VMFactory, nav: NavHostController) {
    // This is the only cached callback here, and it is rebuilt on first composition or when
    // nav is a different instance.
    // The slug is inserted into the route as a path segment exactly as received.
    val onMovieClick: (String) -> Unit = remember(nav) { { slug: String -> nav.navigate("movie/$slug") } }
    // "movie" is passed as a fixed literal, so this destination always shows the movie
    // catalog.
    CatalogScreen(
        factory,
        "movie",
        onMovieClick,
    )
}

@Composable
internal fun AnimatedContentScope.seriesScreen(factory: VMFactory, nav: NavHostController) {
    with(AppNavCatalogSeriesDestination(factory, nav)) { Content(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.profileScreen(factory: VMFactory, session: SessionViewModel, nav: NavHostController) {
    with(AppNavProfileDestination(factory, session, nav)) { Content(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.settingsScreen(factory: VMFactory, session: SessionViewModel, nav: NavHostController) {
    with(AppNavSettingsDestination(factory, session, nav)) { Content(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.notificationsSettingsScreen(nav: NavHostController) {
    with(AppNavNotificationSettingsDestination(nav)) { Content(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.devicesScreen(factory: VMFactory, session: SessionViewModel, nav: NavHostController) {
    devicesDestination(factory, session, nav)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.supportScreen(factory: VMFactory, session: SessionViewModel, nav: NavHostController) {
    supportDestination(factory, session, nav)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.searchScreen(factory: VMFactory, nav: NavHostController) {
    searchDestination(factory, nav)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.userScreen(
    factory: VMFactory,
    session: SessionViewModel,
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheet: MutableState<Boolean>,
) {
    userProfileDestination(factory, session, nav, subVm, subSheet)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.movieScreen(
    factory: VMFactory,
    session: SessionViewModel,
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheet: MutableState<Boolean>,
) {
    MovieDetailRoute(factory, session, nav, subVm, subSheet)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.watchPartyScreen(factory: VMFactory, nav: NavHostController) {
    PartyHubRoute(factory, nav)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.partyLobbyScreen(
    factory: VMFactory,
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheet: MutableState<Boolean>,
) {
    PartyLobbyRoute(factory, nav, subVm, subSheet)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.partyRoomScreen(
    factory: VMFactory,
    session: SessionViewModel,
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheet: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    notifSheet: MutableState<Boolean>,
) {
    PartyRoomRoute(factory, session, nav, subVm, subSheet, searchOpen, notifSheet)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.watchScreen(
    factory: VMFactory,
    session: SessionViewModel,
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheet: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    notifSheet: MutableState<Boolean>,
) {
    WatchLandingRoute(factory, session, nav, subVm, subSheet, searchOpen, notifSheet)(this, currentEntry())
}

@Composable
internal fun AnimatedContentScope.loginScreen(factory: VMFactory, session: SessionViewModel, nav: NavHostController) {
    with(AuthFlowPopBack(factory, session, nav)) { invoke(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.registerScreen(factory: VMFactory, session: SessionViewModel, nav: NavHostController) {
    with(AuthFlowToHome(factory, session, nav)) { invoke(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.directScreen(factory: VMFactory, nav: NavHostController) {
    with(ThreadListRoute(factory, nav)) { invoke(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.peopleScreen(factory: VMFactory, nav: NavHostController) {
    with(PeopleRoute(factory, nav)) { invoke(currentEntry()) }
}

@Composable
internal fun AnimatedContentScope.chatScreen(
    factory: VMFactory,
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheet: MutableState<Boolean>,
) {
    with(ChatRoute(factory, nav, subVm, subSheet)) { invoke(currentEntry()) }
}

// Chat destination; navigation callbacks are kept until nav or subVm changes.
@Composable
internal fun AnimatedContentScope.threadChatScreen(
    factory: VMFactory,
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    subSheetState: MutableState<Boolean>,
) {
    val it = currentEntry()
    // A missing or non-numeric threadId or userId falls back to 0 (for example "abc" gives 0),
    // and a missing username becomes an empty string.
    val threadId = it.arguments?.getString("threadId")?.toIntOrNull() ?: 0
    val userId = it.arguments?.getString("userId")?.toIntOrNull() ?: 0
    val username = it.arguments?.getString("username") ?: ""
    // The callback is rebuilt on first composition or when nav is a different instance;
    // otherwise the remembered lambda is reused, so ChatScreen gets the same instance across
    // recompositions.
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    // The id is inserted into the route as a path segment exactly as received.
    val onUserClick: (String) -> Unit = remember(nav) { { other: String -> nav.navigate("user/$other") } }
    val onMovieClick: (String) -> Unit = remember(nav) { { slug: String -> nav.navigate("movie/$slug") } }
    val onPartyClick: (String) -> Unit = remember(nav) {
        { code: String -> nav.navigate("party/lobby/$code") }
    }
    // Only subVm is checked here.
    // Payment state is reset before the sheet opens, so the sheet starts from a fresh
    // payment.
    val onSubscribe: () -> Unit = remember(subVm) {
        {
            subVm.resetPayment()
            subSheetState.value = true
        }
    }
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
    )
}

// Wallet destination; the login and back callbacks are kept until nav changes.
@Composable
internal fun AnimatedContentScope.walletScreen(factory: VMFactory, session: SessionViewModel, nav: NavHostController) {
    // This is rebuilt only on first composition or when nav is a different instance.
    val onLogin: () -> Unit = remember(nav) { { nav.navigate("login") } }
    val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
    WalletScreen(
        factory,
        session,
        onLogin,
        onBack,
    )
}

// Payment web destination; leaving the page reopens the subscription sheet and polls the payment by its ref.
@Composable
internal fun AnimatedContentScope.gatewayScreen(
    nav: NavHostController,
    subVm: SubscriptionViewModel,
    session: SessionViewModel,
    subSheetState: MutableState<Boolean>,
) {
    val it = currentEntry()
    // A missing ref becomes an empty string, and that empty string is still passed to
    // startPolling.
    val ref = it.arguments?.getString("ref") ?: ""
    val onFinish: () -> Unit = remember(nav, subVm, ref, session) {
        // The web page is popped first, then the sheet is reopened, then polling starts;
        // loadSubscription is handed over as a callback rather than called here.
        {
            nav.popBackStack()
            subSheetState.value = true
            subVm.startPolling(ref, { session.loadSubscription() })
        }
    }
    // The same onFinish is used for both callbacks, so either exit runs the same sequence. A
    // missing url becomes an empty string.
    WebScreen(
        it.arguments?.getString("url") ?: "",
        "پرداخت امن",
        session.webBase() + "/subscription/payment/return",
        onFinish,
        onFinish,
    )
}
