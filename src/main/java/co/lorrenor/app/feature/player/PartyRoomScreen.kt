package co.lorrenor.app.feature.player

import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import co.lorrenor.app.data.RoomStateResponse
import co.lorrenor.app.data.WatchMessage
import co.lorrenor.app.data.WpTitleItem
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.FpRoundButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import co.lorrenor.app.designsystem.LocalBarInsets
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.feature.party.PartyInviteSheet
import co.lorrenor.app.ui.PartyRoomViewModel
import co.lorrenor.app.ui.PauseRequest
import co.lorrenor.app.ui.PlayerUiState
import co.lorrenor.app.ui.PlayerViewModel
import co.lorrenor.app.ui.SessionViewModel
import co.lorrenor.app.ui.VMFactory
import co.lorrenor.app.ui.avatarModel
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * A watch party's room (`party/room/{code}`): the room's title plays for everyone in step. The host
 * drives the timeline (play, pause, seek are pushed as `sync`); guests follow the room's predicted
 * position, may pause locally or ask the host to pause, and chat and react. The host also has the
 * room's tools: switch episode, version or title, chat on/off, privacy, requests, kick, resync, end.
 */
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
) {
    val roomVm: PartyRoomViewModel = viewModel(factory = factory)
    val model: PlayerViewModel = viewModel(factory = factory)
    val ctx = LocalContext.current
    val host = remember { HostActions() }
    LaunchedEffect(partyCode) { roomVm.open(partyCode) }
    LaunchedEffect(roomVm.toast) { roomVm.toast?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); roomVm.toast = null } }
    val s = roomVm.state
    val gone = when {
        roomVm.kicked -> "میزبان شما را از این اتاق بیرون کرد."
        else -> roomVm.ended
    }
    if (gone != null) { Gate(gone, "بازگشت", onBack); return }
    if (s == null) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) { LoaderRing() }
        return
    }
    val movie = s.room.movie
    // The room's title is opened as a stream session of this viewer's own; a switch by the host
    // (contentEpoch) opens the new one.
    LaunchedEffect(movie.slug, roomVm.contentEpoch) {
        if (movie.slug.isNotBlank()) model.prepare(movie.slug, movie.season_number ?: 0, movie.episode_number ?: 0, movie.version)
    }
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        FpTopBar(onBack = onBack, title = movie.title, subtitle = "کد اتاق: " + s.room.room_code) {
            FpRoundButton(label = "جستجو", onClick = onSearchOpen) { Icon(Icons.Filled.Search, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
            FpRoundButton(label = "اعلان‌ها", onClick = onNotifications) { Icon(Icons.Filled.Notifications, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
            FpRoundButton(label = "کیف پول", onClick = onWallet) { Icon(Icons.Filled.AccountBalanceWallet, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
            FpRoundButton(label = "پروفایل", onClick = onProfile) { Icon(Icons.Filled.Person, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) }
        }
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            when (val st = model.state) {
                PlayerUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { LoaderRing() }
                PlayerUiState.NeedLogin -> Gate("برای تماشا ابتدا وارد حساب کاربری شوید.", "ورود", onProfile)
                is PlayerUiState.NeedSubscription -> Gate(st.message.ifBlank { "برای تماشا اشتراک فعال لازم است." }, "خرید اشتراک", onOpenSubscription)
                is PlayerUiState.Error -> Gate(st.message.ifBlank { "پخش این عنوان ممکن نشد." }, "تلاش دوباره") {
                    model.prepare(movie.slug, movie.season_number ?: 0, movie.episode_number ?: 0, movie.version)
                }
                is PlayerUiState.Ready -> PartyPlayer(model, st, roomVm, s.me.is_host, host)
            }
            ReactionBurst(roomVm)
        }
        Column(Modifier.weight(1f).fillMaxWidth().background(Color(0xFF0A0E16)).verticalScroll(rememberScrollState())) {
            MembersStrip(s, roomVm)
            if (s.me.is_host) HostTools(s, roomVm, host, factory, onBack, onOpenSubscription, onCheckout) else GuestTools(roomVm, onBack)
            ChatPanel(roomVm, s)
            // The room is a tab route: the shell's bottom bar sits over the end of the page.
            Spacer(Modifier.height(LocalBarInsets.current.bottomBar))
        }
    }
    roomVm.pauseRequest?.let { req -> PauseRequestSheet(req, roomVm, host) }
}

/**
 * The room's player: the stream for [ready], with the party listeners, the follow loop that keeps a
 * guest (or a host not yet seated) on the room's timeline, and the control bar.
 */
@Composable
private fun PartyPlayer(model: PlayerViewModel, ready: PlayerUiState.Ready, roomVm: PartyRoomViewModel, isHost: Boolean, host: HostActions) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settingsStore = remember { PlayerSettingsStore(context.applicationContext) }
    val settings by settingsStore.flow.collectAsState(initial = PlayerSettings())
    val http = remember(ready.apiBase) { sessionHttp(ready, model) }
    val player = remember(ready.manifestUrl) {
        PlayerQuality.buildPlayer(context, HlsMediaSource.Factory(OkHttpDataSource.Factory(http))).apply {
            setMediaItem(MediaItem.Builder().setUri(ready.manifestUrl).setMimeType(MimeTypes.APPLICATION_M3U8).build())
            // The room decides when to play; the follow loop starts it.
            playWhenReady = false; prepare()
        }
    }
    DisposableEffect(player) {
        model.positionProvider = { player.currentPosition / 1000.0 }
        model.autoRenew = true
        // A pause the host agreed to takes the seat first, so the pause is pushed to everyone.
        host.pause = { if (!roomVm.hostSeated) roomVm.seatHost(); player.pause() }
        host.resync = { roomVm.resyncAll(player.currentPosition / 1000.0, player.playWhenReady, player.playbackParameters.speed.toDouble()) }
        onDispose { player.release() }
    }
    val surface = remember(player) { PartySurfaceState() }
    val gfx = remember { GestureFx() }
    val isPlaying = remember(player) { mutableStateOf(false) }
    val buffering = remember(player) { mutableStateOf(false) }
    val position = remember(player) { mutableLongStateOf(0L) }
    val duration = remember(player) { mutableLongStateOf(0L) }
    val frameTick = remember(player) { mutableIntStateOf(0) }
    DisposableEffect(player, isHost) {
        val listener = PartyPlayerListener(isHost, roomVm, player, isPlaying, buffering, duration, frameTick)
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    DisposableEffect(player) {
        val listener = PartyQualityListener(surface, player)
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    val seatAction = remember(isHost, player, settings) { PartySeatAction(isHost, roomVm, surface, player, settings) }
    // Follows the room: a guest (or a host not yet seated) is kept on the predicted timeline; a host
    // whose player is ready takes the seat and drives from then on.
    LaunchedEffect(player, isHost) {
        while (true) {
            position.longValue = player.currentPosition
            if (isHost && !roomVm.hostSeated && player.playbackState == Player.STATE_READY && roomVm.hasSample) {
                follow(player, roomVm, surface)
                if (++surface.seatOk >= 3) seatAction()
            } else if (!isHost || !roomVm.hostSeated) {
                follow(player, roomVm, surface)
            }
            delay(250)
        }
    }
    val subLang = chooseSubtitleLang(ready.textTracks, settings.subtitleLang)
    LaunchedEffect(ready.assetId, settings.subtitlesEnabled, subLang) {
        surface.cues = if (!settings.subtitlesEnabled || subLang.isBlank()) emptyList()
        else loadSubtitleCuesFor(http, ready.apiBase, ready.assetId, model.currentKey(), ready.textTracks, subLang,
            PlayerQuality.playingQuality(player.currentTracks, ready.variants))
    }
    val qualityOptions = remember(ready.variants) { PlayerQuality.optionsFor(ready.variants) }
    Box(Modifier.fillMaxSize().semantics { contentDescription = "پخش‌کننده" }) {
        key(player) {
            AndroidView(
                factory = { ctx ->
                    AspectRatioFrameLayout(ctx).apply {
                        val view = SurfaceView(ctx)
                        addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        player.setVideoSurfaceView(view)
                    }
                },
                update = { it.resizeMode = settings.videoFit.resizeMode() },
                modifier = Modifier.fillMaxSize(),
            )
        }
        val cue = surface.cues.firstOrNull { position.longValue in it.startMs..it.endMs }
        if (cue != null) {
            Text(cue.text, color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 64.dp).background(Color(0x88000000)).padding(4.dp))
        }
        if (buffering.value || roomVm.predictLoading) Box(Modifier.align(Alignment.Center)) { LoaderRing() }
        PartyControls(
            surface, settings, ready, player, qualityOptions, false,
            { scope.launch { toggleSubtitles(settingsStore) } }, {},
            { next -> scope.launch { settingsStore.update { next } } }, gfx, isHost, roomVm,
            { lang -> scope.launch { updateSubtitleCode(settingsStore, lang) } },
            false, DubAudio.ORIGINAL, {}, "",
            { scope.launch { applyTracks(settingsStore, ready.textTracks, false) } },
            isPlaying, position, duration,
        )
    }
}

/**
 * One step of following the room: play or pause as the room does, and seek when the player has
 * drifted from the predicted position (more than a second while playing, half a second paused).
 * A guest's local pause is left alone until they resync.
 */
private fun follow(player: ExoPlayer, roomVm: PartyRoomViewModel, surface: PartySurfaceState) {
    if (surface.localPause) return
    val target = roomVm.predictedMedia() ?: return
    val now = System.currentTimeMillis()
    val drift = abs(player.currentPosition / 1000.0 - target)
    when (roomVm.predictStatus) {
        "playing" -> {
            if (!player.playWhenReady) player.play()
            if (drift > 1.0 && now > surface.seekGuardUntil) { surface.seekGuardUntil = now + 1_500; player.seekTo((target * 1000).toLong()) }
        }
        "paused" -> {
            if (player.playWhenReady) player.pause()
            if (drift > 0.5 && now > surface.seekGuardUntil) { surface.seekGuardUntil = now + 1_500; player.seekTo((target * 1000).toLong()) }
        }
        else -> if (player.playWhenReady) player.pause()
    }
}

/**
 * The host takes the seat: from now on their player drives the room. Its current position and
 * play state are pushed at once, past the throttle.
 */
internal fun seat(isHost: Boolean, roomVm: PartyRoomViewModel, surface: PartySurfaceState, exo: ExoPlayer, settings: PlayerSettings) {
    if (!isHost) return
    if (!roomVm.hostSeated) roomVm.seatHost()
    surface.localPause = false
    surface.seatOk = 0
    surface.seatSince = System.currentTimeMillis()
    roomVm.hostSync(exo.currentPosition / 1000.0, exo.playWhenReady, exo.playbackParameters.speed.toDouble(), force = true)
}

/** A host's own press takes the seat first if it is not theirs yet. */
internal fun takeOver(isHost: Boolean, roomVm: PartyRoomViewModel, player: ExoPlayer, surface: PartySurfaceState, settings: PlayerSettings) {
    if (isHost && !roomVm.hostSeated) seat(isHost, roomVm, surface, player, settings)
}

/** A guest back from a local pause: jump to the room's position and play as the room does. */
internal fun resyncNow(surface: PartySurfaceState, player: ExoPlayer, roomVm: PartyRoomViewModel) {
    surface.localPause = false
    surface.seekGuardUntil = 0L
    roomVm.triggerBurst()
    follow(player, roomVm, surface)
}

/** The control bar's fit button: the next fit mode, stored, with its hint. */
internal fun settingsAction(settings: PlayerSettings, onSettingsChange: (PlayerSettings) -> Unit, gfx: GestureFx): () -> Unit =
    { cycleVideoFit(settings, onSettingsChange, gfx) }

/** The control bar pinned to the bottom of the room's video, with the party's play and seek rules. */
@Composable
private fun BoxScope.PartyControls(
    surface: PartySurfaceState,
    settings: PlayerSettings,
    ready: PlayerUiState.Ready,
    player: ExoPlayer,
    qualityOptions: List<QualityOption>,
    fullscreen: Boolean,
    onToggleSubtitle: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onSettingsChange: (PlayerSettings) -> Unit,
    gfx: GestureFx,
    isHost: Boolean,
    roomVm: PartyRoomViewModel,
    onSubtitleChoice: (String?) -> Unit,
    hasDub: Boolean,
    audioMode: String,
    onAudioChoice: (String) -> Unit,
    dubNote: String,
    onSubtitleBoth: () -> Unit,
    isPlayingState: MutableState<Boolean>,
    positionState: MutableLongState,
    durationState: MutableLongState,
) {
        // Modifier.align is a BoxScope extension, so it pins the bar to the bottom center.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                    val isPlaying by isPlayingState
                    val position by positionState
                    val duration by durationState
                    val muted = surface.muted
                    val subtitlesEnabled = settings.subtitlesEnabled
                    val hasTextTracks = ready.textTracks.isNotEmpty()
                    val videoFit = settings.videoFit
                    // Read straight from the player rather than from Compose state, so this alone
                    // does not trigger recomposition; the label refreshes when other state
                    // changes.
                    val currentTracks = player.currentTracks
                    val qualityLabel = PlayerQuality.activeLabel(currentTracks, qualityOptions, surface.quality)
                    val subtitleLangs = remember(ready.textTracks) { subtitleLanguages(ready.textTracks) }
                    val subtitleLang = chooseSubtitleLang(ready.textTracks, settings.subtitleLang)
                    val secondSubtitle =
                        secondSubtitleLang(ready.textTracks, chooseSubtitleLang(ready.textTracks, settings.subtitleLang), settings.subtitleDual)
                    // Keyed on surface and player so the callback never writes to a replaced
                    // instance.
                    val onQualityChoice = remember(surface, player) {
                        { quality: QualityOption ->
                            surface.quality = quality
                            PlayerQuality.lockTo(player, quality)
                        }
                    }
                    val onToggleMute = remember(surface, player) {
                        {
                            // The flag flips first and the volume follows it: muted gives 0f,
                            // unmuted gives full 1f rather than any earlier level.
                            surface.muted = !surface.muted
                            player.volume = if (surface.muted) 0f else 1f
                        }
                    }
                    // Any change to settings, the callback or gfx rebuilds the action, so it never
                    // applies outdated settings.
                    val onSettings = remember(settings, onSettingsChange, gfx) {
                        settingsAction(settings, onSettingsChange, gfx)
                    }
                    val onPlayPause = remember(isHost, roomVm, player, surface, settings) {
                        {
                            togglePlayback(isHost, player, roomVm, surface, settings)
                        }
                    }
                    // For guests this callback does nothing, because seekFromSlider acts only for
                    // the host.
                    val onSeek = remember(isHost, roomVm, surface, player, settings) {
                        { target: Long ->
                            seekFromSlider(isHost, player, roomVm, surface, settings, target)
                        }
                    }
                    WatchControlBar(
                        isPlaying = isPlaying,
                        position = position,
                        duration = duration,
                        muted = muted,
                        subtitlesEnabled = subtitlesEnabled,
                        hasTextTracks = hasTextTracks,
                        fullscreen = fullscreen,
                        videoFit = videoFit,
                        qualityLabel = qualityLabel,
                        qualityOptions = qualityOptions,
                        onQualityChoice = onQualityChoice,
                        onToggleMute = onToggleMute,
                        onToggleSubtitle = onToggleSubtitle,
                        onToggleFullscreen = onToggleFullscreen,
                        onCycleFit = onSettings,
                        onPlayPause = onPlayPause,
                        onSeek = onSeek,
                        subtitleLanguages = subtitleLangs,
                        activeSubtitleLang = subtitleLang,
                        onSubtitleChoice = onSubtitleChoice,
                        hasDub = hasDub,
                        audioMode = audioMode,
                        onAudioChoice = onAudioChoice,
                        dubNote = dubNote,
                        secondSubtitleLang = secondSubtitle,
                        onSubtitleBoth = onSubtitleBoth,
                    )
                }
}

/**
 * The host toggles real playback. A guest can only pause locally or resync, and cannot resume
 * while the room is predicted paused.
 */
private fun togglePlayback(
    isHost: Boolean,
    player: ExoPlayer,
    roomVm: PartyRoomViewModel,
    surface: PartySurfaceState,
    settings: PlayerSettings,
) {
    if (isHost) {
        // Runs on every host press, before the player's play state is changed.
        takeOver(isHost, roomVm, player, surface, settings)
        // Toggles on playWhenReady, not isPlaying, so pressing during buffering pauses instead
        // of asking to play again.
        if (player.playWhenReady) player.pause() else player.play()
    } else if (roomVm.predictStatus == "paused") {
        // The guest's player is left untouched; only a toast is shown.
        roomVm.toast = "میزبان پخش را موقتاً متوقف کرده است؛ تا ادامهٔ میزبان صبر کنید."
    } else {
        // Guests pause only locally; pressing again resyncs to the host.
        if (surface.localPause) {
            resyncNow(surface, player, roomVm)
        } else {
            // The flag is set before pausing so the next press takes the resync branch.
            surface.localPause = true
            player.pause()
        }
    }
}

/**
 * Seeks only for the host; a guest's slider drag leaves the player where it is.
 */
private fun seekFromSlider(
    isHost: Boolean,
    player: ExoPlayer,
    roomVm: PartyRoomViewModel,
    surface: PartySurfaceState,
    settings: PlayerSettings,
    target: Long,
) {
    if (isHost) {
        // Called before seekTo, so it always precedes the position change.
        seat(isHost, roomVm, surface, player, settings)
        player.seekTo(target)
    }
}

/** Who is in the room; the host can kick a guest from here. */
@Composable
private fun MembersStrip(s: RoomStateResponse, roomVm: PartyRoomViewModel) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        s.members.filter { it.is_joined }.forEach { m ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(
                    model = avatarModel(m.avatar_url), contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.size(30.dp).clip(CircleShape)
                        .border(1.5.dp, if (m.role == "host") FpColor.imdbGold else Color(0x33FFFFFF), CircleShape),
                )
                Text(m.display_name.ifBlank { m.username }.take(10), color = Color(0xFFB6C2D1), fontSize = 10.sp, maxLines = 1)
                if (s.me.is_host && m.role != "host") {
                    Text("بیرون کردن", color = Color(0xFFFF8FA0), fontSize = 9.5.sp, modifier = Modifier.clickable { roomVm.kickMember(m.id) })
                }
            }
        }
    }
}

/** A small labelled room action. */
@Composable
private fun ToolChip(label: String, glyph: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(Color(0x14FFFFFF)).border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(50))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        glyph?.invoke()
        Text(label, color = Color(0xFFEAF1FF), fontSize = 11.5.sp)
    }
}

/**
 * The host's tools: join requests, invite (the party area's sheet, whose gift checkout goes to
 * [onCheckout]), chat on/off, privacy, switch episode, version or title, resync everyone, leave for
 * a while or end the party.
 */
@Composable
private fun HostTools(
    s: RoomStateResponse, roomVm: PartyRoomViewModel, host: HostActions, factory: VMFactory, onBack: () -> Unit,
    onOpenSubscription: () -> Unit, onCheckout: (String, String) -> Unit,
) {
    var sheet by remember { mutableStateOf("") }
    val movie = s.room.movie
    s.requests.forEach { r ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${r.display_name.ifBlank { r.username }} می‌خواهد بپیوندد", Modifier.weight(1f), color = Color(0xFFEAF1FF), fontSize = 12.sp)
            ToolChip("پذیرفتن") { roomVm.approve(r.id) }
        }
    }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ToolChip("دعوت دوستان") { sheet = "invite" }
        ToolChip(if (s.is_chat_enabled) "بستن چت" else "باز کردن چت") { roomVm.setChatEnabled(!s.is_chat_enabled) }
        ToolChip(if (s.is_private) "عمومی کردن اتاق" else "خصوصی کردن اتاق") { roomVm.setPrivacy(!s.is_private) }
        if (s.is_series) ToolChip("تغییر قسمت") { sheet = "episodes" }
        if (movie.other_version_asset_id > 0) {
            ToolChip(if (movie.version == "dubbed") "زبان اصلی" else "دوبله", { SwapGlyph() }) {
                roomVm.switchVersion(movie.other_version_asset_id, s.episode_id ?: 0, movie.version != "dubbed")
            }
        }
        ToolChip("تغییر عنوان", { MagnifierGlyph() }) { sheet = "titles" }
        ToolChip("همگام‌سازی همه") { host.resync() }
        ToolChip("خروج موقت") { roomVm.hostLeaveTemporarily(onBack) }
        ToolChip("پایان تماشا") { roomVm.hostEnd(onBack) }
    }
    when (sheet) {
        "episodes" -> SolidSheet("تغییر قسمت", { sheet = "" }, 0.6f) {
            Column(Modifier.fillMaxWidth().padding(16.dp).heightIn(max = 420.dp)) {
                s.series_catalog?.seasons?.forEach { season ->
                    Text(season.title.ifBlank { "فصل " + fmtNumber(season.season_number) }, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 6.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        season.episodes.forEach { ep ->
                            ToolChip("قسمت " + fmtNumber(ep.episode_number)) {
                                sheet = ""
                                roomVm.switchEpisode(ep.asset_id ?: 0, ep.episode_id ?: 0)
                            }
                        }
                    }
                }
            }
        }
        "titles" -> TitleSwitchSheet(roomVm) { sheet = "" }
        "invite" -> PartyInviteSheet(
            factory, roomCode = s.room.room_code, movie = null, onLobby = { sheet = "" }, onClose = { sheet = "" },
            onOpenSub = onOpenSubscription, onUpgrade = onCheckout,
        )
    }
}

/** Persian digits for small counts. */
private fun fmtNumber(n: Int): String = n.toString().map { c -> if (c in '0'..'9') '۰' + (c - '0') else c }.joinToString("")

/** Search the titles the room may switch to and switch to one. */
@Composable
private fun TitleSwitchSheet(roomVm: PartyRoomViewModel, onClose: () -> Unit) {
    var q by remember { mutableStateOf("") }
    val found = remember { mutableStateListOf<WpTitleItem>() }
    LaunchedEffect(q) {
        if (q.isBlank()) { found.clear(); return@LaunchedEffect }
        delay(300)
        val items = roomVm.searchTitles(q.trim())
        found.clear(); found.addAll(items)
    }
    SolidSheet("تغییر عنوان", onClose, 0.7f) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            BasicTextField(
                q, { q = it }, singleLine = true,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(FpColor.glassWell).padding(10.dp)
                    .semantics { contentDescription = "جستجوی عنوان" },
                textStyle = TextStyle(color = FpTheme.text, fontSize = 13.sp, fontFamily = fpFontFamily),
                cursorBrush = SolidColor(FpColor.brandBlue),
            )
            found.forEach { t ->
                Text(t.title, color = FpTheme.text, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().clickable {
                    onClose(); roomVm.switchMovie(t.movie_id, t.asset_id, t.episode_id ?: 0)
                }.padding(vertical = 10.dp))
            }
        }
    }
}

/** A guest's tools: ask the host to pause (with a reason), and leave. */
@Composable
private fun GuestTools(roomVm: PartyRoomViewModel, onBack: () -> Unit) {
    var asking by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ToolChip("درخواست توقف", { PauseGlyph() }) { asking = true }
        ToolChip("خروج از اتاق") { roomVm.leaveGuest(onBack) }
    }
    if (asking) {
        SolidSheet("درخواست توقف از میزبان", { asking = false }, 0.35f) {
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                BasicTextField(
                    reason, { reason = it }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(FpColor.glassWell).padding(10.dp)
                        .semantics { contentDescription = "دلیل توقف" },
                    textStyle = TextStyle(color = FpTheme.text, fontSize = 13.sp, fontFamily = fpFontFamily),
                    cursorBrush = SolidColor(FpColor.brandBlue),
                )
                Spacer(Modifier.height(10.dp))
                ToolChip("ارسال درخواست") { asking = false; roomVm.requestPause(reason); reason = "" }
            }
        }
    }
}

/** The host's answer to a guest's pause request: pausing pauses the room for everyone. */
@Composable
private fun PauseRequestSheet(req: PauseRequest, roomVm: PartyRoomViewModel, host: HostActions) {
    SolidSheet("درخواست توقف", { roomVm.respondPause(req, false) }, 0.35f) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("${req.name} می‌خواهد پخش متوقف شود" + if (req.reason.isNotBlank()) ": ${req.reason}" else ".", color = FpTheme.text, fontSize = 14.sp)
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ToolChip("توقف برای همه") { roomVm.respondPause(req, true); host.pause() }
                ToolChip("ادامه") { roomVm.respondPause(req, false) }
            }
        }
    }
}

/** What the host's tools ask of the room's player: pause for everyone, resync everyone. */
private class HostActions {
    var pause: () -> Unit = {}
    var resync: () -> Unit = {}
}

/** Reactions float over the video for a few seconds. */
@Composable
private fun BoxScope.ReactionBurst(roomVm: PartyRoomViewModel) {
    roomVm.reactions.forEach { fx ->
        key(fx.key) {
            LaunchedEffect(Unit) { delay(2_500); roomVm.pruneReaction(fx.key) }
            Text(
                fx.emoji, fontSize = 26.sp,
                modifier = Modifier.align(Alignment.BottomStart).padding(start = (fx.insetX * 300).dp, bottom = 70.dp),
            )
        }
    }
}

/** Chat with the room: messages, reactions and the input; closed by the host shows a note. */
@Composable
private fun ChatPanel(roomVm: PartyRoomViewModel, s: RoomStateResponse) {
    var draft by remember { mutableStateOf("") }
    val list = rememberLazyListState()
    val chat = roomVm.chat
    LaunchedEffect(chat.size) { if (chat.isNotEmpty()) list.animateScrollToItem(chat.lastIndex) }
    Column(Modifier.fillMaxWidth()) {
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 260.dp).padding(horizontal = 12.dp), state = list, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(chat.size, key = { chat[it].id }) { i -> ChatMessageItem(chat, i, roomVm) }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            REACTIONS.forEach { e ->
                Text(e, fontSize = 20.sp, modifier = Modifier.clickable { roomVm.sendReaction(e) }.semantics { contentDescription = "واکنش $e" })
            }
        }
        if (!s.is_chat_enabled) {
            Text("چت توسط میزبان بسته شده است.", color = Color(0xFF8B94A6), fontSize = 12.sp, modifier = Modifier.padding(12.dp))
        } else {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicTextField(
                    draft, { draft = it }, singleLine = true,
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Color(0x14FFFFFF)).padding(horizontal = 12.dp, vertical = 9.dp)
                        .semantics { contentDescription = "پیام" },
                    textStyle = TextStyle(color = Color(0xFFEAF1FF), fontSize = 13.sp, fontFamily = fpFontFamily),
                    cursorBrush = SolidColor(FpColor.brandBlue),
                )
                Spacer(Modifier.width(8.dp))
                Text("ارسال", color = FpColor.brandBlue, fontWeight = FontWeight.Bold, modifier = Modifier.clickable {
                    val text = draft.trim()
                    if (text.isNotEmpty()) { roomVm.sendChat(text); draft = "" }
                }.padding(6.dp))
            }
        }
    }
}

private val REACTIONS = listOf("❤️", "😂", "🔥", "👏", "😮")

@Composable
private fun LazyItemScope.ChatMessageItem(
    items: List<WatchMessage>,
    index: Int,
    roomVm: PartyRoomViewModel,
) {
    val m = items[index]
    // With no room state or viewer, myId is -1, so only a message whose user_id is -1 would count
    // as mine.
    val myId = roomVm.state?.me?.viewer_id ?: -1
    // System notices skip the ownership check and show as small centered text with no bubble or
    // avatar.
    if (m.kind == "system") {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                m.body,
                color = Color(0xFF8B94A6),
                fontSize = 10.5.sp,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        // Own messages align to the end and get no avatar column; everyone else's align to the
        // start.
        val mine = m.user_id == myId
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        ) {
            // Other people's messages show their avatar and a short name on the left.
            if (!mine) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    AsyncImage(
                        model = avatarModel(m.sender?.avatar_url),
                        contentDescription = null,
                        modifier = Modifier.size(26.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    // Names are cut to 8 characters, e.g. "Moviegoer" shows as "Moviegoe"; a
                    // missing sender or name shows empty text.
                    Text(
                        m.sender?.display_name?.take(8) ?: "",
                        color = Color(0xFF8B94A6),
                        fontSize = 8.5.sp,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.width(6.dp))
            }
            // Order matters: clip comes before background so the fill is rounded, the border
            // reuses the same shape, and padding comes last so text sits inside it.
            Text(
                m.body,
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(if (mine) 0x2E2F7BFF else 0x14FFFFFF))
                    .border(1.dp, Color(if (mine) 0x3D57A1FF else 0x1AFFFFFF), RoundedCornerShape(14.dp))
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                color = Color(0xFFEAF1FF),
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
    }
}

// Magnifier glyph: open ring with a diagonal handle.
@Composable
private fun MagnifierGlyph() {
  // Every coordinate is a fraction of the canvas, so the glyph scales with this 17dp size.
  Canvas(modifier = Modifier.size(17.dp)) {
    val color = Color(
        red = 220,
        green = 232,
        blue = 255,
        alpha = 255,
    )
    // Stroke is 13% of the width, about 2.2dp at 17dp.
    val stroke = Stroke(
        width = size.width * 0.13F,
        cap = StrokeCap.Round,
    )
    // The arc covers 250° of 360°, leaving a 110° opening between 190° and 300°. Its box spans
    // 2%–54% of the canvas, centred at 28%.
    drawArc(
        color = color,
        startAngle = 300.0F,
        sweepAngle = 250.0F,
        useCenter = false,
        topLeft = Offset(
            x = size.width * 0.02F,
            y = size.height * 0.02F,
        ),
        size = Size(
            width = size.width * 0.52F,
            height = size.height * 0.52F,
        ),
        style = stroke,
    )
    // The ring edge on this diagonal sits near 46%, so starting at 42% overlaps the drawn arc
    // and leaves no gap at the join.
    drawLine(
        color = color,
        start = Offset(
            x = size.width * 0.42F,
            y = size.height * 0.42F,
        ),
        end = Offset(
            x = size.width * 0.86F,
            y = size.height * 0.86F,
        ),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )
  }
}

// Swap glyph: an arrow to the right above an arrow to the left.
@Composable
private fun SwapGlyph() {
  Canvas(modifier = Modifier.size(18.dp)) {
    val stroke = Stroke(
        width = size.width * 0.11F,
        cap = StrokeCap.Round,
    )
    val color = Color(
        red = 156,
        green = 194,
        blue = 255,
        alpha = 255,
    )
    // The two rows sit symmetrically at 32% and 68% of the height.
    val yA = size.height * 0.32F
    val yB = size.height * 0.68F
    drawLine(
        color = color,
        start = Offset(
            x = size.width * 0.08F,
            y = yA,
        ),
        end = Offset(
            x = size.width * 0.86F,
            y = yA,
        ),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )
    // Barbs run from x 70% to the tip at 86%, 14% of the height above and below. At 18dp that is
    // about 2.9dp across and 2.5dp down.
    drawLine(
        color = color,
        start = Offset(
            x = size.width * 0.7F,
            y = yA - size.height * 0.14F,
        ),
        end = Offset(
            x = size.width * 0.86F,
            y = yA,
        ),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = color,
        start = Offset(
            x = size.width * 0.7F,
            y = yA + size.height * 0.14F,
        ),
        end = Offset(
            x = size.width * 0.86F,
            y = yA,
        ),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )
    // The lower shaft mirrors the upper: 92% to 14% instead of 8% to 86%, so the arrows are
    // offset sideways.
    drawLine(
        color = color,
        start = Offset(
            x = size.width * 0.92F,
            y = yB,
        ),
        end = Offset(
            x = size.width * 0.14F,
            y = yB,
        ),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = color,
        start = Offset(
            x = size.width * 0.3F,
            y = yB - size.height * 0.14F,
        ),
        end = Offset(
            x = size.width * 0.14F,
            y = yB,
        ),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = color,
        start = Offset(
            x = size.width * 0.3F,
            y = yB + size.height * 0.14F,
        ),
        end = Offset(
            x = size.width * 0.14F,
            y = yB,
        ),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )
  }
}

// Pause glyph: two rounded bars.
@Composable
private fun PauseGlyph() {
  Canvas(modifier = Modifier.size(16.dp)) {
    val color = Color(
        red = 255,
        green = 176,
        blue = 32,
        alpha = 255,
    )
    // Radius is half the bar width, so each bar end is a full semicircle. At 16dp the bar is
    // 4.16dp and the radius 2.08dp.
    val corner = CornerRadius(size.width * 0.26F / 2.0F)
    // Bars span 12–38% and 62–88%, giving equal 12% margins and a 24% gap.
    drawRoundRect(
        color = color,
        topLeft = Offset(
            x = size.width * 0.12F,
            y = 0.0F,
        ),
        size = Size(
            width = size.width * 0.26F,
            height = size.height,
        ),
        cornerRadius = corner,
    )
    drawRoundRect(
        color = color,
        topLeft = Offset(
            x = size.width * 0.62F,
            y = 0.0F,
        ),
        size = Size(
            width = size.width * 0.26F,
            height = size.height,
        ),
        cornerRadius = corner,
    )
  }
}
