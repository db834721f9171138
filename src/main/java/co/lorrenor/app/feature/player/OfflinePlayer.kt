/*
 * Plays a downloaded title from device storage inside the shared player surface.
 * OfflinePlayerScreen finds the saved title in the engine's library flow and shows a gate when the
 * title is missing or a play blocker applies. Otherwise OfflineWatch builds a PlayerUiState.Ready
 * and a player from the saved title. OfflineWatch ties the player's lifetime to composition: the
 * position is saved on a timer, on stop and on dispose, and full-screen state drives the
 * orientation and the system bars. Audio and caption choices come from the stored PlayerSettings,
 * with an in-memory caption override while dubbed audio is active; below the inline player,
 * OfflineDock lists the download's size and its completed sibling episodes.
 */
package co.lorrenor.app.feature.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.compose.AsyncImage
import co.lorrenor.app.LorreNorApp
import co.lorrenor.app.data.TextTrack
import co.lorrenor.app.data.Variant
import co.lorrenor.app.designsystem.FpBrandLogo
import co.lorrenor.app.designsystem.FpRoundButton
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.LocalImmersive
import co.lorrenor.app.feature.detail.luxGlass
import co.lorrenor.app.feature.detail.springPress
import co.lorrenor.app.feature.offline.OfflineEngine
import co.lorrenor.app.feature.offline.SavedTitle
import co.lorrenor.app.feature.offline.masterUri
import co.lorrenor.app.feature.offline.rememberOfflineEngine
import co.lorrenor.app.feature.offline.sizeText
import co.lorrenor.app.ui.PlayerUiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Offline playback of a downloaded title through the shared player surface,
 * fed from the on-device engine. There is no party offline (`partyId` is empty).
 */

@Composable
fun OfflinePlayerScreen(
    id: String,
    onBack: () -> Unit,
    onEpisode: (String) -> Unit = {},
    onDownloads: () -> Unit = {},
) {
    // Remembered, so recompositions triggered by the library flow reuse the same engine instance.
    val engine     = rememberOfflineEngine()
    val titles     by engine.library.titles.collectAsState()
    val title      = titles.firstOrNull { it.id == id }
    // Seeded once from the engine and then updated only by the effect below. Because that effect
    // is keyed on this value, a new non-null message after a check-in starts another check-in,
    // while an equal message leaves the key unchanged and stops the cycle.
    var blocker    by remember { mutableStateOf(engine.playBlocker()) }

    // A blocked title gets one forced check-in, then the blocker is re-evaluated.
    LaunchedEffect(blocker) {
        // When the engine is not available, no check-in is attempted and the current blocker
        // message stays on screen.
        if (blocker != null && engine.available) {
            engine.checkIn(true)
            blocker = engine.playBlocker()
        }
    }

    when {
        // The missing-title case is checked first, so a download that is not found is reported
        // even when a blocker is also set.
        title == null  -> Gate("این دانلود روی گوشی پیدا نشد.", "بازگشت", onBack)
        // The non-null assertion is needed because a delegated var cannot be smart-cast after the
        // null check above.
        blocker != null -> Gate(blocker!!, "بازگشت", onBack)
        else            -> OfflineWatch(engine, title, titles, onBack, onEpisode, onDownloads)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun OfflineWatch(
    engine: OfflineEngine, saved: SavedTitle, list: List<SavedTitle>,
    onBack: () -> Unit, onEpisode: (String) -> Unit, onDownloads: () -> Unit,
) {
    val context  = LocalContext.current
    val activity = context as? Activity
    val scope    = rememberCoroutineScope()
    // Assumes the application object is LorreNorApp; the cast throws otherwise.
    val container = remember { (context.applicationContext as LorreNorApp).container }
    val settingsStore = remember { PlayerSettingsStore(context.applicationContext) }
    // Until the settings flow emits, the screen runs on the default PlayerSettings.
    val settings0 by settingsStore.flow.collectAsState(initial = PlayerSettings())

    // Whether the dubbed audio is currently applied on the player.
    var dubActive by remember { mutableStateOf(false) }
    // While on Dub, captions are toggled in place rather than through the stored setting.
    var subsInDub by remember { mutableStateOf(false) }
    // Dub counts as active either when dubbed audio has been applied on the player or when the
    // download itself is the dubbed version. In both cases the captions flag comes from subsInDub,
    // and the stored flag stays as it is.
    val inDub = dubActive || saved.version == "dubbed"
    val settings = if (inDub) settings0.copy(subtitlesEnabled = subsInDub) else settings0

    // A PlayerUiState built from the saved title: captions, the single
    // downloaded rendition and the resume position.
    val ready = remember(saved.id) {
        // Keyed on saved.id, so opening another episode rebuilds the state. The resume point is
        // truncated to whole seconds and is reset for watched titles: for example, 125 900 ms
        // gives 125 s, and a watched title starts at 0.
        PlayerUiState.Ready(
            saved.masterUri,
            "",
            "",
            "",
            saved.assetId,
            "",
            // Only the downloaded rendition exists on the device.
            listOf(Variant(saved.variantId, saved.qualityLabel)),
            saved.subtitles.map { TextTrack(language_code = it.lang, label = it.label) },
            saved.introEndSec,
            if (saved.watched) 0 else (saved.positionMs / 1000).toInt(),
            saved.durationSec,
        )
    }

    // Keyed on saved.id. A new episode creates a new player, and every effect keyed on the player
    // disposes of the old one first.
    val player = remember(saved.id) {
        PlayerQuality.buildPlayer(
            context,
            DefaultMediaSourceFactory(engine.playbackFactory),
        ).apply {
            // A resume point of 3 s or less is ignored, and C.TIME_UNSET starts at the default
            // position. For example, 2 s starts from the default position, while 125 s seeks to
            // 125 000 ms.
            setMediaItem(
                MediaItem.Builder().setUri(ready.manifestUrl).setMimeType(MimeTypes.APPLICATION_M3U8).build(),
                if (ready.resumeSeconds > 3) ready.resumeSeconds * 1000L else C.TIME_UNSET,
            )
            // playWhenReady is set before prepare, so playback starts as soon as the first media
            // is buffered.
            playWhenReady = true; prepare()
        }
    }
    // Saves the position every 8 seconds while playing.
    LaunchedEffect(player) {
        // The loop ends only when the effect is cancelled, either because the player key changes
        // or because the composable leaves. Paused players are not saved on each tick.
        while (true) {
            delay(8_000)
            if (player.isPlaying) engine.savePosition(saved.id, player.currentPosition, player.duration)
        }
    }
    // The final position is read and saved before release() so that the last progress is recorded
    // from the live player.
    DisposableEffect(player) {
        onDispose {
            engine.savePosition(saved.id, player.currentPosition, player.duration)
            player.release()
        }
    }
    // Without an Activity the window is null. On dispose the keep-screen-on flag is cleared, so it
    // does not persist after the player goes away.
    DisposableEffect(player, activity) {
        val window = activity?.window
        val listener = KeepAwakeListener(window)
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Quality and mute are keyed on the player, so both reset to Auto and unmuted for each new
    // episode.
    var quality by remember(player) { mutableStateOf(QualityOption.Auto) }
    var muted by remember(player) { mutableStateOf(false) }
    // The boost is recreated per player and released when it is replaced or the screen leaves.
    val boost = remember(player) { VolumeBoost { PlayerQuality.soundStage(player) } }
    DisposableEffect(boost) { onDispose { boost.release() } }
    // The recovery uses a session keeper that reports success for every request, so renewal never
    // fails.
    val recovery = remember(player) {
        PlaybackRecovery(object : SessionKeeper {
            // There is no server session offline; it is always valid.
            override suspend fun ensureSession(renew: Boolean) = true
        }, scope)
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(player, owner) {
        // The recovery model is taken once per player and owner pair, and the same model is passed
        // to both onLeave and onReturn.
        val model = player.recoverable()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // On stop, the position is saved immediately, so backgrounding records progress
                // even between the 8-second ticks.
                Lifecycle.Event.ON_STOP -> {
                    recovery.onLeave(model)
                    engine.savePosition(saved.id, player.currentPosition, player.duration)
                }
                Lifecycle.Event.ON_START -> recovery.onReturn(model)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    var cues by remember(player) { mutableStateOf<List<VttCue>>(emptyList()) }

    // Recomputed on every composition from the offline caption list and the stored language.
    val subLang  = chooseSubtitleLang(ready.textTracks, settings.subtitleLang)
    // Dub availability is observed from the player's tracks.
    var currentTracks by remember(player) { mutableStateOf(player.currentTracks) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onTracksChanged(tracks: Tracks) { currentTracks = tracks }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // Stays false until the loaded tracks report a dub, so early compositions treat the title as
    // having no dub.
    val hasDub    = DubAudio.hasDub(currentTracks)
    // Not keyed on the player, so a manual choice carries over when another episode opens in this
    // same composable.
    var hearOverride by remember { mutableStateOf<String?>(null) }
    // The audio to hear: a manual choice first, then the download's own
    // verdict, then the account setting.
    val hear = hearOverride ?: if (saved.dub) "dub" else if (saved.noDub) "orig" else settings0.audioMode
    // Dub is requested only if the tracks actually carry it. For example, when hear is "dub" but
    // the tracks have no dub, the result is false.
    val wantDub = hasDub && hear == "dub"

    // Re-runs when the dub first appears in the tracks or when the chosen audio changes. With no
    // dub, the player is left untouched and dubActive becomes false.
    LaunchedEffect(player, hasDub, hear) {
        if (hasDub) DubAudio.apply(player, wantDub)
        // Switching version clears the in-place Dub captions override.
        if (wantDub != dubActive) subsInDub = false
        // The caption override is cleared by comparing against the previous dubActive, so this
        // assignment has to come after that check.
        dubActive = wantDub
    }
    // Disabled captions give an empty list without touching disk. Otherwise the file is read on
    // the IO dispatcher whenever the track, the language or a caption layout setting changes.
    LaunchedEffect(saved.subtitles, settings.subtitlesEnabled, subLang, settings.subtitleDual, settings.subtitleOrder) {
        cues = if (!settings.subtitlesEnabled) emptyList()
               else withContext(Dispatchers.IO) { readSubtitles(saved, subLang) }
    }

    // Full-screen switches orientation and hides the system bars together.
    var fullscreen by remember { mutableStateOf(false) }
    val immersive = LocalImmersive.current
    // The shared immersive flag is set before the window is changed, so other UI that reads
    // LocalImmersive reacts in the same frame.
    LaunchedEffect(fullscreen) {
        immersive.on = fullscreen
        activity?.let { host ->
            host.requestedOrientation = if (fullscreen) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val controller = WindowCompat.getInsetsController(host.window, host.window.decorView)
            if (fullscreen) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // In full-screen, a swipe shows the bars only transiently instead of restoring
                // them.
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // Leaving the player restores the normal chrome and orientation.
    DisposableEffect(Unit) {
        // Runs once, when OfflineWatch leaves composition, and always restores portrait with
        // visible bars, whatever the last full-screen state was.
        onDispose {
            immersive.on = false
            activity?.let { host ->
                host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                WindowCompat.getInsetsController(host.window, host.window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
    // Back first leaves full-screen, a second back leaves the player.
    BackHandler { if (fullscreen) fullscreen = false else onBack() }
    // Held only in memory, so it starts at 0 each time the screen opens; the surface shows the
    // locally chosen stars.
    var myRating by remember { mutableStateOf(0) }

    // One lambda is used by both layouts below. Switching full-screen moves it to another
    // container, while the player itself is remembered outside and is not rebuilt.
    val content: @Composable () -> Unit = {
        PlayerSurface(
            player, ready, boost, recovery, settings, cues,
            quality, { quality = it },
            muted, { muted = !muted; player.volume = if (muted) 0f else 1f },
            // Captions toggle: in place while on Dub, otherwise the stored setting.
            { if (inDub) subsInDub = !subsInDub else scope.launch { settingsStore.update { it.copy(subtitlesEnabled = !it.subtitlesEnabled) } } },
            { lang: String? -> if (inDub) { subsInDub = lang != null; if (lang != null) scope.launch { settingsStore.update { it.copy(subtitleLang = lang) } } } else scope.launch { settingsStore.update { it.copy(subtitleLang = lang ?: it.subtitleLang, subtitlesEnabled = lang != null) } } },
            {
                // Turns captions on. On Dub this only sets the in-place override and keeps the
                // stored flag; otherwise it stores enabled = true. In both cases the stored
                // language is re-resolved to one of the downloaded caption tracks.
                if (inDub) subsInDub = true
                scope.launch { settingsStore.update { it.copy(
                    subtitleLang = chooseSubtitleLang(ready.textTracks, it.subtitleLang),
                    subtitlesEnabled = if (inDub) it.subtitlesEnabled else true,
                ) } }
            },
            hasDub,
            if ((saved.version == "dubbed" || (hasDub && hear == "dub"))) "dub" else "orig",
            { mode: String -> hearOverride = mode
                              // The override takes effect at once for hear, without waiting for
                              // the store; the mode is also stored as the account's audio setting.
                              scope.launch { settingsStore.update { it.copy(audioMode = mode) } } },
            // On Dub the shown captions flag is the in-place override, so the stored one is kept.
            { s: PlayerSettings -> scope.launch { settingsStore.update { if (inDub) s.copy(subtitlesEnabled = it.subtitlesEnabled) else s } } },
            fullscreen, { fullscreen = !fullscreen },
            { if (fullscreen) fullscreen = false else onBack() },
            { stars: Int ->
                myRating = stars
                // Ratings are sent only for a positive movieId. They are launched in the app scope
                // so they outlive this screen, and runCatching swallows failures while the local
                // stars stay shown.
                if (saved.movieId > 0) container.appScope.launch {
                    runCatching { container.contentRepository.rateMovie(saved.movieId, stars) }
                }
            },
            myRating,
            { },
        )
    }

    // Full-screen shows only the player. Inline mode stacks the top bar, the 16:9 player and a
    // scrollable dock that takes the remaining height.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (fullscreen) {
            Box(Modifier.fillMaxSize()) { content() }
        } else {
            // The inline player keeps a fixed 16:9 frame.
            Column(Modifier.fillMaxSize()) {
                OfflineTopBar(onBack, onDownloads)
                Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) { content() }
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // The engine's recorded total size is preferred, and the saved estimate is
                    // used when no item exists.
                    val item = engine.item(saved.id); val bytes = item?.totalBytes ?: saved.estBytes
                    // Completed downloads of the same series.
                    val siblings = if (saved.isSeries)
                        // Matching is by slug across every season and includes the playing title
                        // itself once it has completed, so the dock receives at least one entry
                        // for a finished series download.
                        list.filter { it.slug == saved.slug && it.completedAt > 0 } else emptyList()
                    OfflineDock(saved, bytes, siblings, onEpisode, onDownloads)
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

private fun readSubtitles(
    title: SavedTitle,
    lang: String?,
): List<VttCue> {
    // Every missing piece gives an empty list: no language, no track in that language, or a track
    // without a file.
    if (lang == null) return emptyList()
    val track = title.subtitles.firstOrNull { it.lang == lang } ?: return emptyList()
    val file = track.file ?: return emptyList()
    return try {
        parseVtt(File(file)
            .readText())
    } catch (_: Throwable) {
        // Any read or parse failure is swallowed, so the video plays without captions instead of
        // crashing.
        emptyList()
    }
}

// ───────────────────────────────────────────────── chrome
@Composable
private fun OfflineTopBar(
    onBack: () -> Unit,
    onDownloads: () -> Unit,
) = FpTopBar(onBack = onBack) {
    // The spacer after the downloads button pushes the logo to the far end of the bar.
    FpRoundButton(label = "دانلودها", onClick = onDownloads, icon = { Icon(Icons.Filled.CloudDownload, null, tint = FpTheme.textSoft, modifier = Modifier.size(17.dp)) })
    Spacer(Modifier.weight(1f)); FpBrandLogo(40)
}

/** Poster, title and size of the playing download, the other saved episodes of the season, and a link to all downloads. */
@Composable
private fun OfflineDock(
    title: SavedTitle,
    bytes: Long,
    list: List<SavedTitle>,
    onEpisode: (String) -> Unit,
    onAll: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(52.dp, 78.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                // Use the saved poster file when it still exists, otherwise the remote art.
                val cover: Any? = title.posterFile.takeIf { it.isNotBlank() && File(it).exists() }?.let { File(it) } ?: title.posterUrl
                AsyncImage(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Column(Modifier.weight(1f)) {
                Text(title.title, color = Color(0xFFF8FAFC), fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(offlineMeta(title, bytes), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(5.dp)); OnDeviceLine()
            }
        }
        // The season's other saved episodes; the playing one stays marked.
        if (list.size > 1) {
            // Shown only with two or more entries, which, when the playing episode is in the list,
            // means at least one other saved episode.
            Spacer(Modifier.height(16.dp))
            Text("قسمت‌های دانلودشده", color = FpTheme.textSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Sorted numerically by season and then by episode, so S1E10 comes after S1E2.
            list.sortedWith(compareBy({ it.season }, { it.episode })).forEach { ep ->
                val current = ep.id == title.id
                // Tapping the playing episode does nothing, so the current player is not reopened.
                SavedEpisodeRow(ep, current) { if (!current) onEpisode(ep.id) }
                Spacer(Modifier.height(6.dp))
            }
        }
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(14.dp)).border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(14.dp)).clickable(onClick = onAll),
            contentAlignment = Alignment.Center) {
            Text("همهٔ دانلودها", color = Color(0xCCECF1FF), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** One saved episode as a card; the playing one is highlighted and not clickable. */
@Composable
private fun SavedEpisodeRow(ep: SavedTitle, current: Boolean, onClick: () -> Unit) {
    // springPress is enabled only for rows other than the playing one, which get both the press
    // effect and the tap handler.
    Row(
        Modifier
            .fillMaxWidth()
            .springPress(!current, onClick)
            .luxGlass(
                RoundedCornerShape(14.dp),
                Color(if (current) 0x1A5ED39A else 0x0BFFFFFF),
                border = Color(if (current) 0x405ED39A else 0x24FFFFFF),
            )
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        if (current) listOf(Color(0x335ED39A), Color(0x335ED39A))
                        else listOf(Color(0xFFFF6296), Color(0xFFEC3A86)),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.PlayArrow, null, Modifier.size(18.dp), Color.White)
        }
        Column(Modifier.weight(1f)) {
            Text(ep.episodeLabel(), color = FpTheme.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            if (ep.episodeTitle.isNotBlank()) {
                Text(ep.episodeTitle, color = FpTheme.textSoft, fontSize = 11.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The playing row shows a fixed status text, and the other rows show their downloaded
        // quality.
        Text(if (current) "در حال پخش" else ep.qualityLabel, color = if (current) Color(0xFF86E3B5) else FpTheme.textMuted, fontSize = 11.sp)
    }
}

private fun offlineMeta(
    t: SavedTitle,
    bytes: Long,
): String {
    // Each part is added only when it has content, so an empty result yields an empty string.
    val parts = mutableListOf<String>()
    // The episode label is added only for a series with a positive season and episode.
    if (t.isSeries && t.season > 0 && t.episode > 0) parts.add(t.episodeLabel())
    // Wraps the quality in the Unicode isolate marks LRI and PDI, so a left-to-right label such as
    // 720p keeps its order inside right-to-left text.
    if (t.qualityLabel.isNotBlank()) parts.add("\u2066${t.qualityLabel}\u2069")
    if (bytes > 0) parts.add(sizeText(bytes))
    // Parts are joined with a spaced middle dot. For example, a series episode at 720p with a
    // known size gives three parts, and a movie with no size gives only the quality.
    return parts.joinToString(" \u00b7 ")
}
