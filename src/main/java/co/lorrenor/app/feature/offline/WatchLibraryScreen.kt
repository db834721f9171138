/*
 * Builds the offline watch library screen: it reads the offline engine's download list and saved
 * titles, keeps only the playable ones, and shows them as a Compose poster grid. shelfOf groups
 * those titles into one ShelfEntry per series slug or per movie id and orders them by latest
 * activity. WatchLibraryScreen holds the one piece of local state, the key of the series whose
 * episode sheet is open. Movie tiles, the resume card and episode rows all end in onPlay with a
 * SavedTitle id, while the header button and the footer link call onManage.
 */
package co.lorrenor.app.feature.offline

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.feature.detail.luxGlass
import co.lorrenor.app.feature.detail.springPress
import java.io.File

/**
 * One title on the shelf — a single poster tile. A movie is a single card; a
 * series is one tile whose sheet lists every saved episode.
 */
data class ShelfEntry(
    val key: String,
    val title: String,
    val isSeries: Boolean,
    val episodes: List<SavedTitle>,
) {
    /**
     * Safe to call for entries made by shelfOf, because groupBy never yields an empty group; an
     * entry built by hand with no episodes would throw here and in lastActivity.
     */
    val cover: SavedTitle get() = episodes.first()
    /** Newest activity across the title's episodes — for ordering the shelf. */
    val lastActivity: Long get() = episodes.maxOf { it.lastPlayedAt.takeIf { t -> t > 0 } ?: it.createdAt }
}

/**
 * The user's saved films and shows as a poster grid, with a continue-watching
 * card for the most recent in-progress title. A series tile opens a sheet that
 * lists its episodes; the header and the footer open the downloads manager.
 */
@Composable
fun WatchLibraryScreen(
    onBack: (() -> Unit)?,
    onPlay: (String) -> Unit,
    onManage: () -> Unit,
) {
    // The engine supplies both flows read below and the play blocker, so the whole screen
    // recomposes from its state.
    val engine = rememberOfflineEngine()
    val downloads by engine.items.collectAsState()
    val allTitles by engine.library.titles.collectAsState()
    // Only titles the app can play: a finished download, or — when there are no
    // downloads at all — a title marked as completed.
    val saved = remember(downloads, allTitles) {
        // Ids of titles whose download has finished; the set makes the membership test in the next
        // filter cheap per title.
        val doneIds = downloads.filter { it.done }.map { it.title.id }.toSet()
        // Example: with downloads for A (done) and B (not done), only A is kept, even if B has
        // completedAt set; completedAt counts only when the download list is completely empty.
        allTitles.filter { it.id in doneIds || (downloads.isEmpty() && it.completedAt > 0L) }
    }
    // Asked only once there is something to play.
    val blocker = remember(saved) { if (saved.isEmpty()) null else engine.playBlocker() }
    // Holds the ShelfEntry.key of the series whose sheet is open; null means no sheet is shown.
    var selectedKey by remember { mutableStateOf<String?>(null) }

    // Registered only when a back action exists, so without onBack the system back gesture is left
    // to whoever hosts this screen.
    if (onBack != null) BackHandler { onBack() }

    // Recomputed only when the saved list changes, so the grouping and sorting in shelfOf do not
    // run on every recomposition.
    val shelf = remember(saved) { shelfOf(saved) }
    // Resume strip — the most recent in-progress title worth continuing.
    val resume = remember(saved) {
        // The 3000 ms floor skips titles that were only just opened. Among the rest, the newest
        // lastPlayedAt wins, and ties go to the first title in saved order.
        saved
            .filter { it.positionMs > 3000L && !it.watched }
            .maxByOrNull { it.lastPlayedAt }
    }
    // Adaptive columns fit as many 150 dp-minimum columns as the width allows; the header, resume
    // card, empty state and footer each span a full row through maxLineSpan.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            // Header: back, the screen title, the play blocker (when there is one) and the manager entry.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) {
                    Box(
                        modifier = Modifier.size(44.dp).luxGlass(CircleShape, Color(0x14FFFFFF)).springPress(onClick = onBack),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = Color.White, modifier = Modifier.size(26.dp)) }
                    Spacer(Modifier.width(8.dp))
                }
                Text("دیدم", color = FpTheme.text, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
                // The weighted spacer takes the free width, pushing the blocker pill and the
                // settings button to the end of the row.
                Spacer(Modifier.weight(1f))
                // Shown only when playBlocker returned a value, and that call is made only when
                // saved is non-empty.
                if (blocker != null) Pill(blocker, modifier = Modifier)
                Spacer(Modifier.width(8.dp))
                Box(
                    modifier = Modifier.size(44.dp).luxGlass(CircleShape, Color(0x14FFFFFF)).springPress(onClick = onManage),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Settings, null, tint = Color.White, modifier = Modifier.size(22.dp)) }
            }
        }

        if (resume != null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                ContinueCard(title = resume, onClick = { onPlay(resume.id) })
            }
        }

        // Keying by entry.key keeps tile identity stable as the shelf reorders by activity; the
        // keys are unique because they are the groupBy keys from shelfOf.
        items(shelf, key = { it.key }) { entry ->
            PosterTile(
                entry = entry,
                onClick = {
                    if (entry.isSeries) {
                        // Series do not play directly; setting the key makes the sheet below
                        // appear on the next composition.
                        selectedKey = entry.key
                    } else {
                        // A movie entry plays its cover, the first title in its group.
                        onPlay(entry.cover.id)
                    }
                },
            )
        }

        // Exactly one of this empty state and the footer link below is emitted, depending on
        // whether the shelf has entries.
        if (shelf.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { EmptyShelf() }
        }

        if (shelf.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp).springPress(onClick = onManage),
                    contentAlignment = Alignment.Center,
                ) { Text("مدیریت دانلودها", color = FpTheme.textMuted, fontSize = 13.sp) }
            }
        }
    }

    // A series tile opens its episode list. A movie plays straight from the
    // grid, so it never reaches here.
    selectedKey?.let { key ->
        val entry = shelf.firstOrNull { it.key == key } ?: run { selectedKey = null; return@let }
        // Reached only while the selected key still names a shelf entry; if the saved list changes
        // and the series drops out, the selection is cleared instead of showing a stale sheet.
        SolidSheet(
            title = entry.title,
            onClose = { selectedKey = null },
            heightFraction = 0.72f,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp, vertical = 4.dp),
            ) {
                // Episodes arrive already sorted by season and then episode by shelfOf. Each row
                // clears the selection before playing, so the sheet is closed when playback
                // starts.
                entry.episodes.forEach { ep ->
                    EpisodeRow(ep, onClick = { selectedKey = null; onPlay(ep.id) })
                    Spacer(Modifier.height(8.dp))
                }
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

/** Turn a flat list of saved titles into one ShelfEntry per series (and one
 *  per movie), newest activity first. */
fun shelfOf(saved: List<SavedTitle>): List<ShelfEntry> =
    saved
        .groupBy { if (it.isSeries) "s:${it.slug}" else "m:${it.id}" }
        .map { (key, eps) ->
            val sorted = eps.sortedWith(compareBy({ it.season }, { it.episode }))
            // The entry's title and series flag come from the lowest season/episode item, the same
            // one ShelfEntry.cover returns.
            ShelfEntry(key, sorted.first().title, sorted.first().isSeries, sorted)
        }
        .sortedByDescending { it.lastActivity }

/** The user's cover image, or a stable per-title gradient when there's none. */
@Composable
fun SavedPoster(t: SavedTitle, modifier: Modifier, radius: Dp = 18.dp) {
    // A blank path, a missing file or a path that is a directory all give null here, which falls
    // through to the gradient.
    val file = t.posterFile.takeIf { it.isNotBlank() }?.let { File(it) }?.takeIf { it.isFile }
    Box(modifier.clip(RoundedCornerShape(radius))) {
        // Masking with 0x7fffffff makes the hash non-negative, so the hue lands in 0..359.
        // Example: a hash of -5 masks to 2147483643, which gives hue 123; the second stop is then
        // 163. String hashes are defined by content, so a title always gets the same colours.
        val hue = ((t.title.hashCode() and 0x7fffffff) % 360).toFloat()
        // Held as a lambda because it is reused in three places: as the loading slot, as the error
        // slot and when no file exists.
        val fallback: @Composable () -> Unit = {
            Box(
                Modifier.fillMaxSize().background(
                    Brush.linearGradient(
                        listOf(
                            Color.hsl(hue, 0.45f, 0.32f),
                            Color.hsl((hue + 40f) % 360f, 0.50f, 0.16f),
                        )
                    )
                ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    t.title, color = Color(0xE6FFFFFF), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center, maxLines = 3, modifier = Modifier.padding(10.dp),
                )
            }
        }
        if (file != null) {
            // Because the fallback fills both the loading and error slots, a tile is never blank
            // while the image decodes or when it fails to load.
            SubcomposeAsyncImage(
                model = file, contentDescription = null, modifier = Modifier.fillMaxSize(),
                loading = { fallback() }, error = { fallback() }, contentScale = ContentScale.Crop,
            )
        } else fallback()
    }
}

/** A single poster tile: rounded 2:3 poster, the centred ▶ badge, the
 *  top-start episode count / top-end seen mark, an in-progress bar at the
 *  bottom, then the title + item meta beneath the poster. */
@Composable
internal fun PosterTile(entry: ShelfEntry, onClick: () -> Unit) {
    val cover = entry.cover
    val frac = when {
        entry.isSeries -> 0f // a show may span several episodes — no single meter
        // Example: positionMs 1,200,000 with durationSec 3000 gives 1200 / 3000 = 0.4. Ten seconds
        // into the same title gives 0.0033, which is raised to 0.03 so the bar stays visible, and
        // values past the end are capped at 1.
        cover.durationSec > 0 && cover.positionMs > 0L && !cover.watched ->
            (cover.positionMs.toFloat() / 1000f / cover.durationSec).coerceIn(0.03f, 1f)
        else -> 0f
    }
    Column(
        Modifier.springPress(onClick = onClick).semantics { contentDescription = "پخش ${entry.title}" },
    ) {
        // The border is drawn on this box, while SavedPoster clips its own content to the same 18
        // dp corner.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f).border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(18.dp)),
        ) {
            SavedPoster(cover, Modifier.fillMaxSize())
            // Legibility scrim so the badges read over any poster.
            Box(
                Modifier.fillMaxSize().clip(RoundedCornerShape(18.dp))
                    .background(Brush.verticalGradient(0.55f to Color.Transparent, 1f to Color(0xB3000000)))
            )
            // Centred play badge.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(Color(0x66000000))
                    .border(1.5.dp, Color(0x99FFFFFF), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.PlayArrow, null, tint = Color.White, modifier = Modifier.size(30.dp)) }
            // For series this count pill takes the top-start corner. The seen mark is movie-only,
            // because a series cover says nothing about its other episodes.
            if (entry.isSeries) Pill("${faDigits(entry.episodes.size)} قسمت", modifier = Modifier.align(Alignment.TopStart).padding(8.dp))
            if (!entry.isSeries && cover.watched) SeenMark(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
            // A zero fraction, whether from a series, an unstarted or watched movie or an unknown
            // duration, draws no bar at all.
            if (frac > 0f) {
                Box(
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(10.dp)
                        .height(4.dp).clip(RoundedCornerShape(50)).background(Color(0x40FFFFFF)),
                ) { Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(FpColor.brandRed)) }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            entry.title,
            color = FpTheme.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The meta line reads the whole entry, not just the cover; see tileLine for which case is
        // chosen.
        Text(entry.tileLine(), color = FpTheme.textMuted, fontSize = 11.5.sp, maxLines = 1)
    }
}

/** The meta line under each tile's title: a series shows its season + episode
 *  count; a movie shows watched / remaining time / runtime. */
private fun ShelfEntry.tileLine(): String = if (isSeries) {
    // Example: episodes from seasons 1 and 2 give two distinct values, so there is no season
    // prefix and only the count is shown. All episodes in season 3 give the prefix; season 0 never
    // does.
    val seasons = episodes.map { it.season }.distinct()
    val season = if (seasons.size == 1 && seasons.first() > 0) "فصل ${faDigits(seasons.first())} · " else ""
    "$season${faDigits(episodes.size)} قسمت"
} else {
    val c = cover
    // Branches are checked in order, so a watched movie shows its watched label even if a playback
    // position is still stored.
    when {
        c.watched -> "دیده شد"
        c.positionMs > 0L && c.durationSec > 0 -> c.minutesLeft()
        // An unstarted movie with a known runtime shows its full length rounded up to minutes.
        c.durationSec > 0 -> c.durationSec.lengthText()
        else -> "فیلم"
    }
}

/** Runtime of a title, e.g. "۱ ساعت و ۵۲ دقیقه" / "۴۸ دقیقه". */
private fun Int.lengthText(): String {
    // Adding 59 before the integer division rounds seconds up to whole minutes. Example: 6720 s
    // becomes 6779 / 60 = 112 minutes.
    val m = (this + 59) / 60
    // From 60 minutes on, the text is hours plus any leftover minutes. For example, 112 minutes
    // gives one hour and 52 minutes, while exactly 3600 s gives 60 minutes and shows hours alone.
    return if (m >= 60) "${faDigits(m / 60)} ساعت" + (if (m % 60 > 0) " و ${faDigits(m % 60)} دقیقه" else "") else "${faDigits(m)} دقیقه"
}

/** Time left in a title that's been started but not finished. */
private fun SavedTitle.minutesLeft(): String = "${faDigits(((durationSec * 1000L - positionMs) / 60_000L).coerceAtLeast(1L))} دقیقه مانده"

/** A small translucent chip. */
@Composable
private fun Pill(text: String, modifier: Modifier) {
    // Every layout modifier is chained after the caller's modifier, so a caller's alignment and
    // padding place the chip from outside its background and border.
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x99000000))
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 10.5.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** A filled green check marking a title the user has finished. */
@Composable
private fun SeenMark(modifier: Modifier) {
    Box(modifier.size(24.dp).clip(CircleShape).background(Color(0xCC16A34A)), contentAlignment = Alignment.Center) {
        DownloadGlyph(DlLook.Done, 100f, 16.dp, Color.White, animate = false)
    }
}

/** The big resume card that pins to the top — a poster, the title, how much you
 *  still have left, and a gradient play button. */
@Composable
internal fun ContinueCard(title: SavedTitle, onClick: () -> Unit) {
    // At its call site in this file the title always has more than 3 s of position, so the 0.03
    // floor matters only for very long titles. An unknown duration leaves the track empty.
    val frac = if (title.durationSec > 0) {
        (title.positionMs.toFloat() / 1000f / title.durationSec).coerceIn(0.03f, 1f)
    } else 0f
    Row(
        modifier = Modifier.fillMaxWidth().springPress(onClick = onClick)
            .luxGlass(RoundedCornerShape(22.dp), Color(0x14FFFFFF), border = Color(0x26EC3A86))
            .padding(12.dp).semantics { contentDescription = "ادامه\u0654 ${title.title}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The poster width is fixed and the 2:3 ratio sets its height, which in turn sets the
        // card's height.
        SavedPoster(title, modifier = Modifier.width(78.dp).aspectRatio(2f / 3f), radius = 14.dp)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text("ادامه بده", color = Color(0xFFFFB4C6), fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text(title.title, color = FpTheme.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The episode label appears only for series items with a positive season.
            if (title.isSeries && title.season > 0) {
                Text(title.episodeLabel(), color = FpTheme.textSoft, fontSize = 12.sp)
            }
            Spacer(Modifier.height(10.dp))
            // Tall progress track with a bright head.
            Box(Modifier.fillMaxWidth().height(5.dp).clip(RoundedCornerShape(50)).background(Color(0x26FFFFFF))) {
                Box(
                    Modifier.fillMaxHeight().fillMaxWidth(frac).clip(RoundedCornerShape(50))
                        .background(Brush.horizontalGradient(listOf(Color(0xFFFF6296), FpColor.brandRed))),
                )
            }
            Spacer(Modifier.height(5.dp))
            // The remaining-time text needs a duration. minutesLeft floors to whole minutes and
            // never shows less than one: 2880 s with 600,000 ms played gives 38. A position beyond
            // the end also shows one.
            if (title.durationSec > 0) Text(title.minutesLeft(), color = FpTheme.textMuted, fontSize = 11.sp)
        }
        Spacer(Modifier.width(12.dp))
        Box(
            Modifier.size(58.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFFFF6296), Color(0xFFEC3A86)))),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.PlayArrow, null, tint = Color.White, modifier = Modifier.size(34.dp)) }
    }
}

/** One episode row — a gradient ▶ button, then the episode number over its
 *  season and title, and a thin progress bar when part-watched. */
@Composable
private fun EpisodeRow(title: SavedTitle, onClick: () -> Unit) {
    // The bar is shown only for a started, unfinished episode with a known length; the fraction is
    // the same 0.03..1 clamp used by the tiles.
    val frac = if (title.durationSec > 0 && title.positionMs > 0L && !title.watched) {
        (title.positionMs.toFloat() / 1000f / title.durationSec).coerceIn(0.03f, 1f)
    } else 0f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .springPress(onClick = onClick)
            .luxGlass(RoundedCornerShape(16.dp), Color(0x0DFFFFFF))
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .semantics { contentDescription = "پخش ${title.episodeLabel()}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Gradient ▶ — the episode's play button.
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(0xFFFF6296), Color(0xFFEC3A86)))),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.PlayArrow, null, tint = Color.White, modifier = Modifier.size(28.dp)) }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Lead with the episode number so a row reads as "قسمت ۳" at a
            // glance; the season + episode title sit beneath it.
            val numberLabel = if (title.episode > 0) "قسمت ${faDigits(title.episode)}" else title.title
            // An episode number of 0 or less falls back to the series title as the row's heading.
            Text(numberLabel, color = FpTheme.text, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
            // The season and the episode title each drop out when empty or non-positive. If both
            // drop out, the joined text is empty and the subtitle line is skipped.
            val sub = listOfNotNull(
                title.season.takeIf { it > 0 }?.let { "فصل ${faDigits(it)}" },
                title.episodeTitle.takeUnless { it.isBlank() },
            ).joinToString(" · ")
            if (sub.isNotBlank()) {
                Text(sub, color = FpTheme.textSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (frac > 0f) {
                Spacer(Modifier.height(7.dp))
                Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(50)).background(Color(0x26FFFFFF))) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(frac).background(FpColor.brandRed))
                }
            }
        }
        // A finished episode gets the check at the row's end instead of a progress bar, because
        // frac is zero once watched is set.
        if (title.watched) {
            Spacer(Modifier.width(10.dp))
            SeenMark(modifier = Modifier)
        }
    }
}

/** Shown before anything has been saved. */
@Composable
internal fun EmptyShelf() {
    // The top padding pushes the empty state down from the header, since this column sits in a
    // full-width grid item rather than in a centred screen.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 50.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(Color(0x33FF6296), Color(0x1A2F7BFF))))
                .border(1.dp, FpTheme.hairline, CircleShape),
            contentAlignment = Alignment.Center,
        ) { DownloadGlyph(DlLook.Idle, 0f, 40.dp, Color.White, animate = false) }
        Spacer(Modifier.height(16.dp))
        Text("هنوز چیزی دانلود نکرده\u200cای", color = FpTheme.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            "وقتی اینترنت داری، در صفحه\u0654 هر فیلم دکمه\u0654 «دانلود» را بزن؛ بعد بدون اینترنت همین\u200cجا تماشا کن.",
            color = FpTheme.textSoft, fontSize = 12.5.sp, textAlign = TextAlign.Center, lineHeight = 21.sp,
        )
    }
}

/** Crossed-out signal — no network. */
@Composable
fun NoNetworkGlyph(size: Dp, tint: Color) {
    // Every coordinate below is on a 24-unit grid, scaled by s to the smaller canvas side. For a
    // 48 px canvas s is 2, so the origin dot sits at (24, 36) px.
    Canvas(Modifier.size(size)) {
        val s = this.size.minDimension / 24f
        val stroke = Stroke(width = 1.9f * s, cap = StrokeCap.Round)
        val cx = 12f * s
        val cy = 18f * s
        // Three faint signal arcs above the origin dot.
        for ((r, a) in listOf(11f to 0.35f, 7.5f to 0.6f, 4f to 0.85f)) {
            drawArc(
                tint.copy(alpha = a),
                startAngle = 215f,
                sweepAngle = 110f,
                useCenter = false,
                topLeft = Offset(cx - r * s, cy - r * s),
                size = Size(r * 2f * s, r * 2f * s),
                style = stroke,
            )
        }
        // The slash runs corner to corner from (4, 4) to (20, 20) units and uses the arc stroke
        // width, so it scales with the rest of the icon.
        drawCircle(tint, radius = 1.4f * s, center = Offset(cx, cy))
        // The "no connection" slash.
        drawLine(tint, Offset(4f * s, 4f * s), Offset(20f * s, 20f * s), strokeWidth = stroke.width, cap = StrokeCap.Round)
    }
}
