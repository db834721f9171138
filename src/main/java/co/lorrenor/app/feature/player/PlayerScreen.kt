package co.lorrenor.app.feature.player

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.designsystem.FpBrandLogo
import co.lorrenor.app.designsystem.FpRoundButton
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.LocalImmersive
import co.lorrenor.app.designsystem.LocalWishlist
import co.lorrenor.app.designsystem.WishlistController
import co.lorrenor.app.ui.PlayerUiState
import co.lorrenor.app.ui.PlayerViewModel
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory
import kotlinx.coroutines.launch

/**
 * The watch page (`watch/{slug}?season=&episode=&v=`): asks [PlayerViewModel] for a stream
 * session, shows the sign-in or subscription gate or the failure, and otherwise plays the title
 * with its dock underneath. [sourceId] is the version asked for ("dubbed" or empty).
 */
@Composable
fun WatchLandingScreen(
    factory: VMFactory,
    session: SessionViewModel,
    slug: String,
    season: Int,
    episode: Int,
    sourceId: String,
    onBack: () -> Unit,
    onOpenSubscription: () -> Unit,
    onPopBack: () -> Unit,
    onPopBackRoot: () -> Unit,
    onMovie: (String) -> Unit,
    onPartyLobby: (String) -> Unit,
    onCheckout: (String, String?) -> Unit,
    onProfile: () -> Unit,
    onSearchOpen: () -> Unit,
    onNotifications: () -> Unit,
    onWallet: () -> Unit,
    onOffline: (String) -> Unit,
    onDownloads: () -> Unit,
) {
    val model: PlayerViewModel = viewModel(factory = factory)
    val context = LocalContext.current
    val container = remember { (context.applicationContext as LorreNorApp).container }
    // Prepared once per entry; a recreated screen finds the model already past Loading.
    var started by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(slug, season, episode, sourceId) {
        if (!started || model.state is PlayerUiState.Loading) model.prepare(slug, season, episode, sourceId)
        started = true
    }
    val detail by produceState<MovieDetail?>(null, slug) {
        value = (container.contentRepository.movieDetail(slug) as? ApiResult.Success)?.data?.movie
    }
    // The playing episode, moved by the episodes panel.
    val current = rememberSaveable(slug) { mutableStateOf(season to episode) }

    if (slug.isBlank()) {
        Gate("این عنوان پیدا نشد.", "بازگشت", onPopBackRoot); return
    }
    when (val st = model.state) {
        PlayerUiState.Loading -> Column(Modifier.fillMaxSize().background(Color.Black)) {
            WatchTopBar(onPopBack, onSearchOpen, onNotifications, onWallet, onProfile, onDownloads)
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentAlignment = Alignment.Center) { LoaderRing() }
        }
        PlayerUiState.NeedLogin -> Gate("برای تماشا ابتدا وارد حساب کاربری شوید.", "ورود", onBack)
        is PlayerUiState.NeedSubscription -> Gate(st.message.ifBlank { "برای تماشا اشتراک فعال لازم است." }, "خرید اشتراک", onOpenSubscription)
        is PlayerUiState.Error -> Gate(st.message.ifBlank { "پخش این عنوان ممکن نشد." }, "تلاش دوباره") {
            model.prepare(slug, current.value.first, current.value.second)
        }
        is PlayerUiState.Ready -> OnlineWatch(
            model, st, detail, slug, current, session, onPopBack, onMovie,
            onSearchOpen, onNotifications, onWallet, onProfile, onDownloads,
        )
    }
}

/** The screen's own view of the player: whether it plays, for the dock. */
internal class PlayerLifecycleListener(private val playing: MutableState<Boolean>) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
}

@Composable
private fun OnlineWatch(
    model: PlayerViewModel,
    ready: PlayerUiState.Ready,
    detail: MovieDetail?,
    slug: String,
    current: MutableState<Pair<Int, Int>>,
    session: SessionViewModel,
    onPopBack: () -> Unit,
    onMovie: (String) -> Unit,
    onSearchOpen: () -> Unit,
    onNotifications: () -> Unit,
    onWallet: () -> Unit,
    onProfile: () -> Unit,
    onDownloads: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val container = remember { (context.applicationContext as LorreNorApp).container }
    val settingsStore = remember { PlayerSettingsStore(context.applicationContext) }
    val settings0 by settingsStore.flow.collectAsState(initial = PlayerSettings())

    // Every request to the API host carries the sign-in and, on stream URLs, the live playback key,
    // so a renewed session is picked up by the next playlist or segment fetch.
    val http = remember(ready.apiBase) { sessionHttp(ready, model) }
    val player = remember(ready.manifestUrl) {
        PlayerQuality.buildPlayer(
            context,
            HlsMediaSource.Factory(OkHttpDataSource.Factory(http)),
        ).apply {
            setMediaItem(
                MediaItem.Builder().setUri(ready.manifestUrl).setMimeType(MimeTypes.APPLICATION_M3U8).build(),
                if (ready.resumeSeconds > 3) ready.resumeSeconds * 1000L else C.TIME_UNSET,
            )
            // playWhenReady is set before prepare, so playback starts as soon as it is ready.
            playWhenReady = true; prepare()
        }
    }
    DisposableEffect(player) {
        // Heartbeats and the closing report read the live position; a lost session renews itself.
        model.positionProvider = { player.currentPosition / 1000.0 }
        model.autoRenew = true
        onDispose {
            // Releases the player on dispose; the last position stays readable for the end report.
            player.release()
        }
    }
    val playing = remember(player) { mutableStateOf(false) }
    DisposableEffect(player) {
        val listener = PlayerLifecycleListener(playing)
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Whether the dubbed audio is currently applied on the player.
    var dubActive by remember { mutableStateOf(false) }
    // While on Dub, captions are toggled in place rather than through the stored setting.
    var subsInDub by remember { mutableStateOf(false) }
    // The dubbed version counts as Dub even when no dub track has been applied.
    val inDub = dubActive || ready.version == "dubbed"
    val settings = if (inDub) settings0.copy(subtitlesEnabled = subsInDub) else settings0

    // Keyed on the player, so quality and mute reset for each new stream.
    var quality by remember(player) { mutableStateOf(QualityOption.Auto) }
    var muted by remember(player) { mutableStateOf(false) }
    val boost = remember(player) { VolumeBoost { PlayerQuality.soundStage(player) } }
    val recovery = remember(player) { PlaybackRecovery(model, scope) }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(player, owner) {
        val rp = player.recoverable()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> recovery.onLeave(rp)
                Lifecycle.Event.ON_START -> recovery.onReturn(rp)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Without this, the owner keeps the observer alive after the screen is gone.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    val subLang = chooseSubtitleLang(ready.textTracks, settings.subtitleLang)
    val second = secondSubtitleLang(ready.textTracks, subLang, settings.subtitleDual)
    var cues by remember(player) { mutableStateOf<List<VttCue>>(emptyList()) }
    LaunchedEffect(ready.assetId, settings.subtitlesEnabled, subLang, second, settings.subtitleOrder) {
        // Off means no cues; otherwise the primary language, merged with the second one when both
        // are on.
        val q = PlayerQuality.playingQuality(player.currentTracks, ready.variants)
        cues = if (!settings.subtitlesEnabled || subLang.isBlank()) emptyList()
        else {
            val first = loadSubtitleCuesFor(http, ready.apiBase, ready.assetId, model.currentKey(), ready.textTracks, subLang, q)
            if (second.isBlank()) first
            else mergeDual(first, loadSubtitleCuesExact(http, ready.apiBase, ready.assetId, model.currentKey(), second, q), firstOnTop(subLang, second, settings.subtitleOrder))
        }
    }

    // Dub availability is observed from the player's tracks.
    var tracksTick by remember(player) { mutableIntStateOf(0) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: androidx.media3.common.Tracks) { tracksTick++ }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    val hasDub = remember(tracksTick) { DubAudio.hasDub(player.currentTracks) }
    var hearOverride by remember { mutableStateOf<String?>(null) }
    val hear = hearOverride ?: settings0.audioMode
    val wantDub = hasDub && hear == DubAudio.DUB
    LaunchedEffect(player, hasDub, hear) {
        if (hasDub) DubAudio.apply(player, wantDub)
        // Switching version clears the in-place Dub captions override.
        if (wantDub != dubActive) subsInDub = false
        dubActive = wantDub
    }

    // Full-screen switches orientation and hides the system bars together.
    var fullscreen by remember { mutableStateOf(false) }
    val immersive = LocalImmersive.current
    LaunchedEffect(fullscreen) {
        immersive.on = fullscreen
        activity?.let { host ->
            host.requestedOrientation = if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            val controller = WindowCompat.getInsetsController(host.window, host.window.decorView)
            if (fullscreen) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // Leaving the player gives the app its look back: orientation, system bars, window brightness.
    DisposableEffect(Unit) {
        onDispose {
            // This flag is cleared even when there is no activity; the window settings below need
            // one.
            immersive.on = false
            activity?.let {
                it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                WindowCompat.getInsetsController(it.window, it.window.decorView).show(WindowInsetsCompat.Type.systemBars())
                // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system; the attributes are
                // reassigned so the window picks up the change.
                it.window.attributes = it.window.attributes.apply { screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE }
            }
        }
    }
    // Back first leaves full-screen, a second back leaves the player.
    BackHandler { if (fullscreen) fullscreen = false else onPopBack() }
    var myRating by remember(detail?.id) { mutableStateOf(detail?.user_rating ?: 0) }
    var panel by remember { mutableStateOf(0) }
    val onEpisode: (Int?, Int?) -> Unit = { s, e ->
        panel = 0
        current.value = (s ?: 0) to (e ?: 0)
        model.switchEpisode(slug, s ?: 0, e ?: 0)
    }

    val content: @Composable () -> Unit = {
        PlayerSurface(
            player, ready, boost, recovery, settings, cues,
            quality, { quality = it; PlayerQuality.lockTo(player, it) },
            muted, { muted = !muted; player.volume = if (muted) 0f else 1f },
            // Captions toggle: in place while on Dub, otherwise the stored setting.
            { if (inDub) subsInDub = !subsInDub else scope.launch { toggleSubtitles(settingsStore) } },
            { lang: String? ->
                if (inDub) { subsInDub = lang != null; if (lang != null) scope.launch { applySubtitleCode(settingsStore, lang) } }
                else scope.launch { updateSubtitleCode(settingsStore, lang) }
            },
            {
                // Both languages at once; on Dub the stored enabled flag is kept.
                if (inDub) subsInDub = true
                scope.launch { applyTracks(settingsStore, ready.textTracks, inDub) }
            },
            hasDub,
            if (ready.version == "dubbed" || wantDub) DubAudio.DUB else DubAudio.ORIGINAL,
            { mode: String ->
                // A manual choice takes effect at once through the override, and is also saved as
                // the account setting.
                hearOverride = mode
                scope.launch { setHearMode(settingsStore, mode) }
            },
            // On Dub the shown captions flag is the in-place override, so the stored one is kept.
            { s: PlayerSettings -> scope.launch { applyDubSubtitles(settingsStore, inDub, s) } },
            fullscreen, { fullscreen = !fullscreen },
            { if (fullscreen) fullscreen = false else onPopBack() },
            { stars: Int ->
                myRating = stars
                // The app scope lets the request outlive this screen; the stars shown update
                // regardless.
                val id = detail?.id ?: 0
                if (id > 0) container.appScope.launch { container.contentRepository.rateMovie(id, stars) }
            },
            myRating,
            { },
        )
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (fullscreen) {
            Box(Modifier.fillMaxSize()) { content() }
        } else {
            // The inline player keeps a fixed 16:9 frame.
            Column(Modifier.fillMaxSize()) {
                WatchTopBar(onPopBack, onSearchOpen, onNotifications, onWallet, onProfile, onDownloads)
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) { content() }
                // Takes the height left below the 16:9 frame.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    detail?.let { movie ->
                        val wishlist = LocalWishlist.current ?: remember(movie.id) {
                            WishlistController(
                                isLoggedIn = { session.isLoggedIn() },
                                toggle = { id -> (container.contentRepository.toggleWishlist(id) as? ApiResult.Success)?.data?.in_wishlist },
                                onNeedLogin = {},
                            )
                        }
                        WatchDock(
                            movie, current.value.first, current.value.second, playing.value,
                            panel, { panel = it }, wishlist,
                            onShare = {
                                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, movie.title_fa.ifBlank { movie.title } + "\n" + session.webBase() + "/movie/" + movie.slug)
                                runCatching { context.startActivity(Intent.createChooser(send, null)) }
                            },
                            onEpisode = onEpisode,
                            onOpenMovie = onMovie,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/** The page header: back, the shortcuts the app bar offers elsewhere, and the brand. */
@Composable
private fun WatchTopBar(
    onBack: () -> Unit,
    onSearchOpen: () -> Unit,
    onNotifications: () -> Unit,
    onWallet: () -> Unit,
    onProfile: () -> Unit,
    onDownloads: () -> Unit,
) = FpTopBar(onBack = onBack) {
    FpRoundButton(label = "جستجو", onClick = onSearchOpen) { Icon(Icons.Filled.Search, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
    FpRoundButton(label = "اعلان‌ها", onClick = onNotifications) { Icon(Icons.Filled.Notifications, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
    FpRoundButton(label = "کیف پول", onClick = onWallet) { Icon(Icons.Filled.AccountBalanceWallet, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
    FpRoundButton(label = "دانلودها", onClick = onDownloads) { Icon(Icons.Filled.CloudDownload, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
    FpRoundButton(label = "پروفایل", onClick = onProfile) { Icon(Icons.Filled.Person, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
    Spacer(Modifier.weight(1f)); FpBrandLogo(40)
}
