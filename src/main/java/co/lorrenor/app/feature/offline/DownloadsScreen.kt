/*
 * Builds the downloads screen as one lazy list fed by the offline engine's item, export and
 * settings flows: a top bar, an optional play-blocker notice, a space bar, then unfinished
 * downloads as pending cards and finished ones as ready cards grouped per series or movie. Two
 * screen-level states, one for an armed remove and one for an armed gallery stop, are shared by
 * every row. Through deleteDownload and handleGalleryTap, each state holds at most one title id at
 * a time. Row callbacks pass the title id back to the engine or its exporter. The settings sheet
 * is drawn over the list while its flag is set.
 */
package co.lorrenor.app.feature.offline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRoundButton
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.feature.offline.export.ExportState
import kotlinx.coroutines.launch

/**
 * The downloads manager: running downloads with pause, resume, retry and a two-tap remove;
 * finished titles (series grouped under their header) to play, remove or save to the gallery;
 * the space taken and left, the play blocker with its re-check, and the download settings.
 */
@Composable
fun DownloadsScreen(
    onBack: () -> Unit,
    onOpenOffline: (String) -> Unit,
    onOpenMovie: (String) -> Unit,
    onLibrary: (() -> Unit)?,
) {
    val engine = rememberOfflineEngine()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The engine's flows are collected as Compose state, so any new item list, export map or
    // settings version recomposes the screen and the remembered values keyed on them below.
    val items by engine.items.collectAsState()
    val exports by engine.exporter.states.collectAsState()
    val settingsVersion by engine.settings.version.collectAsState()
    // Bumping this counter makes the remembered blocker be asked again even when the item list is
    // unchanged; it is a key of the blocker below and is handed to both re-check calls.
    val blockerTick = remember { mutableStateOf(0) }
    // Asked only once something is ready to play.
    val blocker = remember(items, blockerTick.value) { if (items.any { it.done }) engine.playBlocker() else null }
    // keepDays is read once per settings version, so a change made in the sheet reaches the cards
    // when the version flow emits.
    val keepDays = remember(settingsVersion) { engine.settings.keepDays }
    // Title id of the row whose remove is armed, or null when none is; one value for the whole
    // list means arming a second row disarms the first.
    val confirmId = remember { mutableStateOf<String?>(null) }
    // The same single-id pattern for stopping a gallery export, kept apart from remove so arming
    // one never clears the other.
    val confirmStopId = remember { mutableStateOf<String?>(null) }
    var settingsOpen by remember { mutableStateOf(false) }
    // Free space is asked again only when the number of items changes, so it is re-read when a
    // download is added or removed, not as bytes arrive.
    val freeBytes = remember(items.size) { engine.freeBytes() }
    // Summed on every recomposition from each item's downloaded bytes, so the bar moves with
    // progress; e.g. items at 300 MB and 1.2 GB give 1.5 GB used.
    val usedBytes = items.sumOf { it.downloadedBytes }

    // Runs once when the screen enters composition: the exporter is told to forget missing
    // entries, then the blocker re-check runs with the shared counter.
    LaunchedEffect(Unit) {
        engine.exporter.forgetMissing()
        recheckBlocker(engine, blockerTick)
    }
    BackHandler { onBack() }

    // Export states first; a title exported before keeps its gallery copy.
    val gallery: Map<String, GalleryView> = remember(items, exports) {
        // Keyed by title id; if two items share an id, associate keeps the last one's view.
        items.associate { item ->
            item.title.id to when (val s = exports[item.title.id]) {
                ExportState.Queued -> GalleryView(GalleryPhase.Queued)
                is ExportState.Running -> GalleryView(GalleryPhase.Running, s.progress)
                is ExportState.Done -> GalleryView(GalleryPhase.Done, 1f, uri = s.uri)
                is ExportState.Failed -> GalleryView(GalleryPhase.Failed, message = s.message)
                // With no export state but a stored non-blank gallery uri, the title shows as Done
                // at full progress with that uri, so the open action works without a live export
                // entry.
                null -> if (item.title.galleryUri.isNotBlank()) GalleryView(GalleryPhase.Done, 1f, uri = item.title.galleryUri)
                else GalleryView(GalleryPhase.Idle)
            }
        }
    }
    // dismiss runs before export on every start, including a retry after Failed.
    val onGallery: (String) -> Unit = { id -> engine.exporter.dismiss(id); engine.exporter.export(id) }
    val onGalleryCancel: (String) -> Unit = { id -> engine.exporter.cancel(id) }
    // Opens only when the view holds a non-blank uri; runCatching catches any exception from
    // starting the activity, so such a tap ends with no effect instead of a crash.
    val onGalleryOpen: (String) -> Unit = { id ->
        gallery[id]?.uri?.takeIf { it.isNotBlank() }?.let { uri ->
            runCatching { context.startActivity(engine.exporter.openIntent(uri)) }
        }
    }
    // Cancels any gallery export for the id before asking the engine to remove the download.
    val onRemove: (String) -> Unit = { id -> engine.exporter.cancel(id); engine.remove(id) }

    // Items are split on done: unfinished ones feed the pending section, finished ones the ready
    // groups below.
    val activeItems = items.filter { !it.done }
    val finishedItems = items.filter { it.done }
    // One row per movie, one group per series, newest first.
    val groups = remember(finishedItems) {
        // Series episodes share a key built from the slug and movies get one from the id; the s:
        // and m: prefixes keep a movie id from matching a series slug. Example: two episodes with
        // slug x and a movie with id 7 give keys s:x and m:7, so two groups. Groups keep groupBy's
        // first-seen order, and within a group the sort is by season, then episode.
        finishedItems.groupBy { if (it.title.isSeries) "s:${it.title.slug}" else "m:${it.title.id}" }
            .values.map { g -> g.sortedWith(compareBy({ it.title.season }, { it.title.episode })) }
    }

    // Every section is its own keyed item, so rows keep their identity as the lists above change.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "top") {
            // The whole top bar sits in one list item, with the library shortcut and settings.
            FpTopBar(onBack, title = "دانلودها") {
                // Library shortcut, shown only once at least one download has finished
                if (onLibrary != null && items.any { it.done }) Row(
                    Modifier.clip(RoundedCornerShape(50)).background(Brush.linearGradient(listOf(Color(0x33FF6296), Color(0x33EC3A86))))
                        .border(1.dp, Color(0x66FF6296), RoundedCornerShape(50)).clickable(onClick = onLibrary).padding(start = 10.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no contentDescription, so the text label beside it carries the meaning.
                    Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(4.dp))
                    Text("تماشا", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                }
                // The settings button is always shown, whether or not the library shortcut appears.
                FpRoundButton("تنظیمات دانلود", { settingsOpen = true }) {
                    Icon(Icons.Filled.Settings, contentDescription = null, tint = Color.White)
                }
            }
        }
        // Present only when a finished item exists and playBlocker returned a value; the action
        // launches the forced re-check in the screen's coroutine scope.
        if (blocker != null) item(key = "blocker") {
            // Shows the blocker text, and the action button calls onCheckIn.
            Notice(blocker, "بررسی دوباره") { scope.launch { recheckBlockerForced(engine, blockerTick) } }
        }
        item(key = "space") {
            // Draws the used and free byte totals.
            SpaceBar(usedBytes, freeBytes)
        }
        // Depends on items, not on the sections, so it shows only when there are no downloads at
        // all.
        if (items.isEmpty()) item(key = "empty") { EmptyDownloads() }
        if (activeItems.isNotEmpty()) {
            item(key = "active") { SectionTitle("در حال دانلود") }
            // Pending rows use the p: key prefix and ready rows r:, so a title that finishes moves
            // to a new key in the ready section.
            items(activeItems, key = { "p:" + it.title.id }) { item ->
                // Reading the state during composition makes each row recompose when the
                // confirmed id changes, so only the row whose title id matches shows confirmation.
                val confirm = confirmId.value
                PendingCard(
                    item = item,
                    keepDays = keepDays,
                    isConfirming = confirm == item.title.id,
                    // Reports the download by its title id, not an item-level id.
                    onPause = { engine.pause(item.title.id) },
                    // Keyed by title id, the same id pause and retry use.
                    onResume = { engine.resume(item.title.id) },
                    onRetry = { engine.retry(item.title.id) },
                    onConfirmRemove = { deleteDownload(onRemove, confirmId, item.title.id) },
                )
            }
        }
        if (groups.isNotEmpty()) {
            item(key = "ready") { SectionTitle("آمادهٔ تماشا") }
            for (group in groups) {
                // After the sort, the first entry of a series group is its lowest season and
                // episode, and it supplies the header's title, poster and slug.
                val head = group.first().title
                // Only series get a header; a movie group renders as a single bare ready card.
                if (head.isSeries) item(key = "h:" + head.slug) {
                    // Opening the title goes by its slug, while episode actions use title ids.
                    SeriesHeader(
                        title = head,
                        episodeCount = group.size,
                        totalBytes = group.sumOf { it.totalBytes },
                        onClick = { onOpenMovie(head.slug) },
                    )
                }
                // Each group's rows follow its header directly in the same list.
                items(group, key = { "r:" + it.title.id }) { item ->
                    // Only the item whose title id equals confirmId shows the confirm state.
                    val confirming = confirmId.value == item.title.id
                    // A title with no gallery entry is shown as Idle.
                    val view = gallery[item.title.id] ?: GalleryView(GalleryPhase.Idle)
                    val stopping = confirmStopId.value == item.title.id
                    // blockerActive disables play, and also disables the gallery chip unless the
                    // copy is already saved.
                    ReadyCard(
                        item = item,
                        blockerActive = blocker != null,
                        confirming = confirming,
                        keepForever = keepDays == 0,
                        keepDays = keepDays,
                        // Playback is keyed by the title id of this item.
                        onPlay = { onOpenOffline(item.title.id) },
                        // The shared confirmIdState holds a single id, so only one row confirms at once.
                        onRemove = { deleteDownload(onRemove, confirmId, item.title.id) },
                        gallery = view,
                        confirmingStop = stopping,
                        // handleGalleryTap chooses start, cancel or open for this title id;
                        // confirmStopIdState is shared by every row.
                        galleryFor = {
                            handleGalleryTap(
                                gallery = gallery,
                                onStartGallery = onGallery,
                                onCancelGallery = onGalleryCancel,
                                onOpenGallery = onGalleryOpen,
                                confirmStopIdState = confirmStopId,
                                titleId = item.title.id,
                            )
                        },
                    )
                }
            }
        }
    }

    // Drawn after the list so it sits on top; closing only clears the flag.
    if (settingsOpen) OfflineSettingsSheet(engine.settings) { settingsOpen = false }
}

/**
 * The two-tap remove: the first tap arms [id], a second tap on the same row removes it. Arming
 * another row disarms the first.
 */
internal fun deleteDownload(onRemove: (String) -> Unit, confirmIdState: MutableState<String?>, id: String) {
    // Example: tapping A stores A; tapping B moves it to B; tapping B again clears it and calls
    // onRemove(B). The state is cleared before onRemove runs, so no id stays armed for a removed
    // row.
    if (confirmIdState.value == id) {
        confirmIdState.value = null
        onRemove(id)
    } else {
        confirmIdState.value = id
    }
}

/**
 * The gallery control of a finished title: start (or start again after a failure), a two-tap
 * stop while queued or running, and open once saved.
 */
internal fun handleGalleryTap(
    gallery: Map<String, GalleryView>,
    onStartGallery: (String) -> Unit,
    onCancelGallery: (String) -> Unit,
    onOpenGallery: (String) -> Unit,
    confirmStopIdState: MutableState<String?>,
    titleId: String,
) {
    // A title missing from the map counts as Idle, so its first tap starts an export.
    when ((gallery[titleId] ?: GalleryView(GalleryPhase.Idle)).phase) {
        // Starting, and opening on Done, leave any armed stop id as it is.
        GalleryPhase.Idle, GalleryPhase.Failed -> onStartGallery(titleId)
        GalleryPhase.Done -> onOpenGallery(titleId)
        // Queued and Running need two taps: the first arms this title and disarms any other, the
        // second clears the arm and cancels.
        GalleryPhase.Queued, GalleryPhase.Running ->
            if (confirmStopIdState.value == titleId) {
                confirmStopIdState.value = null
                onCancelGallery(titleId)
            } else {
                confirmStopIdState.value = titleId
            }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text, color = FpTheme.textSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
    )
}

/** A running, waiting, paused or failed download with its controls. */
@Composable
internal fun PendingCard(
    item: OfflineItem,
    keepDays: Int,
    isConfirming: Boolean,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onRetry: () -> Unit,
    onConfirmRemove: () -> Unit,
) {
    val t = item.title
    // Picks the status line from the look. For Downloading, blank parts are dropped before
    // joining, so if etaText returns blank only the size pair shows. Idle shares Preparing's text.
    val status = when (item.look) {
        DlLook.Downloading -> listOf(
            "${sizeText(item.downloadedBytes)} از ${sizeText(item.totalBytes)}",
            etaText(item.etaSec),
        ).filter { it.isNotBlank() }.joinToString(" · ")
        DlLook.Preparing, DlLook.Idle -> "در حال آماده‌سازی…"
        DlLook.Waiting -> "در صف؛ منتظر اینترنت"
        // Paused shows the whole percent, e.g. 42.9 becomes 42 through toInt.
        DlLook.Paused -> "متوقف شد · ${faDigits(item.progress.toInt())}٪"
        // A blank failure message falls back to a fixed text.
        DlLook.Failed -> item.failure.ifBlank { "دانلود کامل نشد." }
        DlLook.Done -> ""
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0x0FFFFFFF))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(18.dp)).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The poster is held at a 2:3 ratio from a fixed width.
            SavedPoster(t, Modifier.width(46.dp).aspectRatio(2f / 3f), radius = 10.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(t.label, color = FpTheme.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(
                    status, fontSize = 11.5.sp, maxLines = 2,
                    color = if (item.look == DlLook.Failed) Color(0xFFFF8A8A) else FpTheme.textMuted,
                )
            }
            Spacer(Modifier.width(8.dp))
            DownloadGlyph(item.look, item.progress, 30.dp, Color.White)
        }
        // The thin bar repeats the glyph's progress: 0..100 maps to a width fraction and is
        // clamped, e.g. 37.5 fills 0.375 of the row and anything over 100 fills it.
        if (item.look == DlLook.Downloading || item.look == DlLook.Paused) {
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50)).background(Color(0x26FFFFFF))) {
                Box(Modifier.fillMaxHeight().fillMaxWidth((item.progress / 100f).coerceIn(0f, 1f)).background(FpColor.brandRed))
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Resume when paused, retry when failed, nothing when done, pause for every other look
            // including Preparing and Waiting.
            when (item.look) {
                DlLook.Paused -> ActionChip("ادامه", onResume)
                DlLook.Failed -> ActionChip("تلاش دوباره", onRetry)
                DlLook.Done -> Unit
                else -> ActionChip("توقف", onPause)
            }
            // The remove chip turns into a red question while this row is armed; the same callback
            // both arms and confirms.
            ActionChip(if (isConfirming) "حذف شود؟" else "حذف", onConfirmRemove, danger = isConfirming)
            Spacer(Modifier.weight(1f))
            // How long it stays once saved.
            Text(
                if (keepDays > 0) "پس از دانلود ${faDigits(keepDays)} روز می‌ماند" else "تا وقتی پاکش کنی می‌ماند",
                color = FpTheme.textFaint, fontSize = 10.5.sp, maxLines = 1,
            )
        }
    }
}

/** A finished title: play, the gallery control and the two-tap remove. */
@Composable
internal fun ReadyCard(
    item: OfflineItem,
    blockerActive: Boolean,
    confirming: Boolean,
    keepForever: Boolean,
    keepDays: Int,
    onPlay: () -> Unit,
    onRemove: () -> Unit,
    gallery: GalleryView,
    confirmingStop: Boolean,
    galleryFor: () -> Unit,
) {
    val t = item.title
    // null means no countdown: either keep-forever is set or the title has no completion time.
    val left = if (keepForever || t.completedAt <= 0) null else {
        // Counts from the later of completion and last play, so playing a title restarts its
        // window. Example: keepDays 7 and last activity 3.5 days ago gives 7 − 3 = 4, since the
        // division truncates.
        val days = keepDays - ((System.currentTimeMillis() - maxOf(t.completedAt, t.lastPlayedAt)) / 86_400_000L).toInt()
        // Zero or a negative count still reads as one day.
        days.coerceAtLeast(1)
    }
    val meta = listOfNotNull(
        t.qualityLabel.takeIf { it.isNotBlank() }?.let { "\u2066$it\u2069" },
        sizeText(item.totalBytes),
        if (left == null) "همیشه روی گوشی" else "${faDigits(left)} روز دیگر پاک می‌شود",
    ).joinToString(" · ")
    // The label follows the export phase; while queued or running, an armed stop turns it into a
    // cancel question. Running shows progress 0..1 as a percent, e.g. 0.456 reads as 45.
    val galleryLabel = when (gallery.phase) {
        GalleryPhase.Idle -> "ذخیره در گالری"
        GalleryPhase.Queued -> if (confirmingStop) "لغو شود؟" else "در صف گالری"
        GalleryPhase.Running -> if (confirmingStop) "لغو شود؟" else "گالری ${faDigits((gallery.progress * 100).toInt())}٪"
        GalleryPhase.Done -> "باز کردن از گالری"
        GalleryPhase.Failed -> "گالری نشد · دوباره"
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0x0FFFFFFF))
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(18.dp)).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SavedPoster(t, Modifier.width(46.dp).aspectRatio(2f / 3f), radius = 10.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(t.label, color = FpTheme.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(meta, color = FpTheme.textMuted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(8.dp))
            // A blocked title is dimmed; the notice above says why.
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(if (blockerActive) Color(0x33FFFFFF) else FpColor.brandRed)
                    .clickable(enabled = !blockerActive, onClick = onPlay)
                    .semantics { contentDescription = "پخش ${t.label}" },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.PlayArrow, null, tint = Color.White, modifier = Modifier.size(26.dp)) }
        }
        // The failure text shows only when the export failed with a non-blank message.
        if (gallery.phase == GalleryPhase.Failed && gallery.message.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(gallery.message, color = Color(0xFFFF8A8A), fontSize = 11.sp)
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Stays enabled while blocked only for a saved copy, so opening from the gallery still
            // works; it turns red while a stop is armed.
            ActionChip(galleryLabel, galleryFor, enabled = !blockerActive || gallery.phase == GalleryPhase.Done, danger = confirmingStop)
            ActionChip(if (confirming) "حذف شود؟" else "حذف", onRemove, danger = confirming)
        }
    }
}

/** The head of a series group: its saved episodes and their size; opens the title. */
@Composable
internal fun SeriesHeader(title: SavedTitle, episodeCount: Int, totalBytes: Long, onClick: () -> Unit) {
    // The whole row opens the title, and it shows the series title rather than an episode label.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SavedPoster(title, Modifier.width(34.dp).aspectRatio(2f / 3f), radius = 8.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title.title, color = FpTheme.text, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${faDigits(episodeCount)} قسمت · ${sizeText(totalBytes)}", color = FpTheme.textMuted, fontSize = 11.5.sp)
        }
    }
}

/** Space taken by downloads against what is left on the phone. */
@Composable
internal fun SpaceBar(used: Long, free: Long) {
    // Share of used in used plus free; e.g. 2 GB used and 6 GB free gives 0.25. When both are zero
    // it is 0, avoiding a division by zero.
    val frac = if (used + free > 0) (used.toFloat() / (used + free)).coerceIn(0f, 1f) else 0f
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(Color(0x1FFFFFFF))) {
            // Any non-zero use is drawn at least 2% wide so a small download still shows; zero use
            // draws nothing.
            Box(Modifier.fillMaxHeight().fillMaxWidth(if (used > 0) frac.coerceAtLeast(0.02f) else 0f).background(FpColor.brandRed))
        }
        Spacer(Modifier.height(6.dp))
        Row {
            Text("دانلودها: ${sizeText(used)}", color = FpTheme.textSoft, fontSize = 11.5.sp)
            Spacer(Modifier.weight(1f))
            // Free space reads 0 when the phone would not say.
            if (free > 0) Text("آزاد: ${sizeText(free)}", color = FpTheme.textMuted, fontSize = 11.5.sp)
        }
    }
}

/** A notice with one action, e.g. the play blocker and its re-check. */
@Composable
internal fun Notice(text: String, action: String, onAction: () -> Unit) {
    // The amber frame and text set the notice apart from the download cards.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0x1FF59E0B))
            .border(1.dp, Color(0x40F59E0B), RoundedCornerShape(14.dp)).padding(12.dp),
    ) {
        Text(text, color = Color(0xFFFFE2B0), fontSize = 12.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(8.dp))
        ActionChip(action, onAction)
    }
}

/** Shown before anything has been downloaded. */
@Composable
internal fun EmptyDownloads() {
    Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // With animate off, the idle arrow is drawn still.
        DownloadGlyph(DlLook.Idle, 0f, 44.dp, Color.White, animate = false)
        Spacer(Modifier.height(14.dp))
        Text("دانلودی نداری", color = FpTheme.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "در صفحهٔ هر فیلم یا قسمت، دکمهٔ «دانلود» را بزن تا بدون اینترنت هم ببینی.",
            color = FpTheme.textSoft, fontSize = 12.5.sp, textAlign = TextAlign.Center, lineHeight = 21.sp,
        )
    }
}

@Composable
private fun ActionChip(text: String, onClick: () -> Unit, enabled: Boolean = true, danger: Boolean = false) {
    // A disabled chip stays drawn with dimmed text and ignores taps. danger switches to a red fill
    // and border, used both for armed confirmations and for the selected setting in the sheet.
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(if (danger) Color(0x33FF304F) else Color(0x14FFFFFF))
            .border(1.dp, if (danger) Color(0x80FF304F) else Color(0x24FFFFFF), RoundedCornerShape(50))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (enabled) Color.White else Color(0x66FFFFFF),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Keep-days, delete-watched, Wi-Fi-only, the default quality and saved subtitles. */
@Composable
private fun OfflineSettingsSheet(settings: OfflineSettings, onClose: () -> Unit) {
    // Collecting the version here ties the sheet's content to every stored change.
    val version by settings.version.collectAsState()
    SolidSheet(title = "تنظیمات دانلود", onClose = onClose, heightFraction = 0.7f) {
        // Read again on every change so the choices show what is stored.
        val tick = remember { mutableIntStateOf(0) }
        tick.intValue = version
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text("پاک شدن خودکار", color = FpTheme.textSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each keep choice is a chip, and the stored one is marked with the danger style;
                // 0 is labelled as never.
                OfflineSettings.KEEP_CHOICES.forEach { d ->
                    ActionChip(if (d == 0) "هرگز" else "${faDigits(d)} روز", { settings.keepDays = d }, danger = settings.keepDays == d)
                }
            }
            Spacer(Modifier.height(14.dp))
            Text("کیفیت دانلود", color = FpTheme.textSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each quality constant is paired with its label; tapping stores it, and the chip
                // matching the stored value is highlighted.
                listOf(
                    OfflineSettings.QUALITY_ASK to "هر بار بپرس", OfflineSettings.QUALITY_HIGH to "بالا",
                    OfflineSettings.QUALITY_MID to "متوسط", OfflineSettings.QUALITY_LOW to "کم",
                ).forEach { (q, label) -> ActionChip(label, { settings.quality = q }, danger = settings.quality == q) }
            }
            Spacer(Modifier.height(14.dp))
            // Each switch writes straight to settings; its checked state comes from the getter on
            // the next recomposition.
            SettingSwitch("فقط با وای‌فای", settings.wifiOnly) { settings.wifiOnly = it }
            SettingSwitch("پاک کردن بعد از تماشا", settings.deleteWatched) { settings.deleteWatched = it }
            SettingSwitch("ذخیرهٔ زیرنویس‌ها", settings.saveSubtitles) { settings.saveSubtitles = it }
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun SettingSwitch(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = FpTheme.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = onChange)
    }
}
