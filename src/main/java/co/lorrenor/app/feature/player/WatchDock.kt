/*
 * Renders the strip under the inline player: the title, a season and episode line for a series, a
 * playing or stopped label, then a row with the wishlist chip and the dock buttons, and below it
 * at most one panel. The caller holds the open panel as an Int. WatchDock reads it as panel and
 * changes it only through onPanel, so each button flips between 0 and its own number. The wishlist
 * chip keeps its own optimistic state, keyed by the movie id, and hands the commit to a coroutine.
 * Episode and movie taps leave through onEpisode and onOpenMovie. The two glyphs draw their icons
 * from fractions of the canvas size.
 */
package co.lorrenor.app.feature.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.WishlistController
import co.lorrenor.app.feature.detail.CollectionPosterCard
import co.lorrenor.app.feature.detail.ShareNodesGlyph
import co.lorrenor.app.feature.detail.isCurrent
import co.lorrenor.app.ui.auth.faDigits
import kotlinx.coroutines.launch

/**
 * What sits under the inline player: the title and the playing episode, the wishlist chip, and
 * the share / episodes / collection buttons with the panel each one opens.
 *
 * [panel]: 0 = none, 1 = episodes, 2 = collection.
 */
@Composable
internal fun WatchDock(
    movie: MovieDetail,
    season: Int,
    episode: Int,
    playing: Boolean,
    panel: Int,
    onPanel: (Int) -> Unit,
    wishlist: WishlistController,
    onShare: () -> Unit,
    onEpisode: (Int?, Int?) -> Unit,
    onOpenMovie: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
        // Falls back to the original title when the Persian one is empty or whitespace; a long
        // title stops at two lines with an ellipsis.
        Text(
            movie.title_fa.ifBlank { movie.title },
            color = Color(0xFFF8FAFC), fontSize = 17.sp, fontWeight = FontWeight.Bold,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        // The line needs both numbers above zero, so a series with 0 for either season or episode
        // shows no season and episode line.
        if (movie.is_series && season > 0 && episode > 0) {
            Spacer(Modifier.height(3.dp))
            Text("فصل " + faDigits(season) + " · قسمت " + faDigits(episode), color = FpTheme.textSoft, fontSize = 12.sp)
        }
        Spacer(Modifier.height(4.dp))
        // Reflects only the playing flag passed in; nothing here observes the player itself.
        Text(if (playing) "در حال پخش" else "متوقف", color = FpTheme.textMuted, fontSize = 11.sp)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            WishlistChip(wishlist, movie)
            // The weighted spacer takes all free width, pushing the chip to the start of the row
            // and the buttons to its end.
            Spacer(Modifier.weight(1f))
            // Share never opens a panel, so its on flag is always false and a tap only calls
            // onShare.
            DockButton("اشتراک‌گذاری", false, onShare) { ShareNodesGlyph(size = 24.dp, color = it) }
            // The episodes button appears only for a series with at least one season, which
            // EpisodesPanel relies on because it falls back to seasons.first().
            if (movie.is_series && movie.seasons.isNotEmpty()) {
                // Tapping this button while its panel is open sends 0 and closes it; tapping it
                // while the collection panel is open sends 1 and switches.
                DockButton("قسمت‌ها", panel == 1, { onPanel(if (panel == 1) 0 else 1) }) { EpisodesGlyph(tint = it) }
            }
            val col = movie.collection
            // A collection holding only this title offers nothing else, so the button needs more
            // than one movie.
            if (col != null && col.movies.size > 1) {
                DockButton("مجموعه", panel == 2, { onPanel(if (panel == 2) 0 else 2) }) { CollectionGlyph(tint = it) }
            }
        }
        // Any panel value other than 1 or 2 renders nothing.
        when (panel) {
            1 -> EpisodesPanel(movie, season, episode, onEpisode)
            // Here only the collection's nullness is checked; with a null collection the panel
            // stays empty even when panel is 2.
            2 -> movie.collection?.let { CollectionPanel(it.movies, it, movie, onOpenMovie) }
        }
    }
}

/** A round dock button with a glyph drawn in the given tint; [on] marks its open panel. */
@Composable
private fun DockButton(label: String, on: Boolean, onClick: () -> Unit, glyph: @Composable (Color) -> Unit) {
    // clip comes before background and border, so both follow the 14dp corners.
    Box(
        Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (on) Color(0x33FF304F) else Color(0x14FFFFFF))
            .border(1.dp, if (on) Color(0x66FF304F) else Color(0x24FFFFFF), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is tinted white while its panel is open and grey otherwise, so one drawing
        // serves both states.
        glyph(if (on) Color.White else Color(0xFFCBD5E1))
    }
}

/** The wishlist chip: flips at once, then takes the committed answer (or rolls back). */
@Composable
private fun WishlistChip(controller: WishlistController, movie: MovieDetail) {
    // These three states are keyed by movie.id. Opening another movie reseeds them from its data,
    // while recompositions of the same movie keep the local, possibly optimistic, values.
    val inList = remember(movie.id) { mutableStateOf(movie.in_wishlist) }
    val count = remember(movie.id) { mutableStateOf(movie.wishlist_count) }
    // Set true at the tap and cleared by the launched commit; while true the chip's clickable is
    // disabled, so a second tap cannot start a second commit.
    val inFlight = remember(movie.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0x14FFFFFF))
            .clickable(enabled = !inFlight.value) {
                // A signed-out tap changes no state and only asks for a login.
                if (!controller.isLoggedIn()) { controller.onNeedLogin(); return@clickable }
                // The chip's state before the tap is what a failed commit rolls back to.
                val before = inList.value
                val beforeCount = count.value
                // Optimistic flip: a movie in the list with 12 saves shows the outline icon and 11
                // before any answer arrives.
                inList.value = !before
                count.value = beforeCount + if (before) -1 else 1
                inFlight.value = true
                // The coroutine receives the pre-tap values and the three states themselves, so it
                // can write the committed result or restore before and beforeCount.
                scope.launch { wishlistChipToggle(controller, movie, before, beforeCount, inList, count, inFlight) }
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            if (inList.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = null,
            tint = if (inList.value) FpColor.brandRed else Color.White,
            modifier = Modifier.size(18.dp),
        )
        Text(if (inList.value) "در فهرست من" else "افزودن به فهرست", color = Color.White, fontSize = 12.sp)
        // A count of zero shows no number at all.
        if (count.value > 0) Text(faDigits(count.value), color = FpTheme.textMuted, fontSize = 11.sp)
    }
}

/** Seasons as tabs over their episodes; the playing one is marked and tapping another switches. */
@Composable
private fun EpisodesPanel(movie: MovieDetail, season: Int, episode: Int, onEpisode: (Int?, Int?) -> Unit) {
    // Starts on the playing season's tab, or on the first season when none matches; first() throws
    // on an empty list. Because it is keyed by movie.id, a season change for the same movie does
    // not move the tab.
    val shown = remember(movie.id) { mutableStateOf(movie.seasons.firstOrNull { it.season_number == season }?.season_number ?: movie.seasons.first().season_number) }
    Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A season tab only changes which episodes are listed; nothing plays until an episode
            // row is tapped.
            movie.seasons.forEach { s ->
                val on = s.season_number == shown.value
                Text(
                    s.title.ifBlank { "فصل " + faDigits(s.season_number) },
                    color = if (on) Color.White else FpTheme.textSoft, fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (on) FpColor.brandRed else Color(0x14FFFFFF))
                        .clickable { shown.value = s.season_number }
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                )
            }
        }
        // If no season matches the shown number, no episode rows render.
        movie.seasons.firstOrNull { it.season_number == shown.value }?.episodes?.forEach { ep ->
            val current = shown.value == season && ep.episode_number == episode
            // A row is current only when both the tab's season and the episode number match: while
            // season 2 episode 3 plays, episode 3 under the season 1 tab is not marked.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (current) Color(0x1A5ED39A) else Color(0x0BFFFFFF))
                    // Tapping the playing episode does nothing.
                    .clickable(enabled = !current) { onEpisode(shown.value, ep.episode_number) }
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("قسمت " + faDigits(ep.episode_number), color = FpTheme.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                if (ep.title.isNotBlank()) {
                    // With a title the weighted text takes the free width; without one the
                    // weighted spacer does, so the playing label stays at the row's end either
                    // way.
                    Text("  " + ep.title, color = FpTheme.textSoft, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                } else Spacer(Modifier.weight(1f))
                if (current) Text("در حال پخش", color = Color(0xFF86E3B5), fontSize = 11.sp)
            }
        }
    }
}

/** The other titles of the collection as posters; the playing one is marked, the rest open. */
@Composable
private fun CollectionPanel(items: List<co.lorrenor.app.data.MovieCard>, col: co.lorrenor.app.data.CollectionRef?, movie: MovieDetail, onOpenMovie: (String) -> Unit) {
    // Three fixed columns; the 420dp cap gives the lazy grid a bounded height inside the dock's
    // column, and taller content scrolls within the grid.
    LazyVerticalGrid(
        GridCells.Fixed(3),
        Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Every card is shown, the playing title included, which is marked rather than left out.
        items(items) { card ->
            val current = col?.isCurrent(card, movie.slug) == true
            // The onClick below is remembered with current, card and onOpenMovie as keys, so a new
            // lambda is built only when one of them changes.
            CollectionPosterCard(
                movie = card,
                isCurrent = current,
                currentLabel = "در حال تماشا",
                modifier = Modifier.fillMaxWidth(),
                true,
                onClick = remember(current, card, onOpenMovie) {
                    {
                        // Tapping the current movie, or a card whose slug is empty or whitespace, does nothing.
                        if (!current && card.slug.isNotBlank()) {
                            // Only the slug leaves this panel; opening the movie is up to the
                            // caller.
                            onOpenMovie(card.slug)
                        }
                    }
                },
            )
        }
    }
}

/** Stacked screens: the episodes button. */
@Composable
fun EpisodesGlyph(tint: Color) {
    // All coordinates are fractions of the canvas, so the drawing scales with its size; at 24dp
    // the 8% stroke is about 1.9dp.
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        val h = size.height
        val stroke = w * 0.08f
        // The frame sits low in the canvas; the two lines above it, each higher and shorter, are
        // the screens stacked behind.
        drawRoundRect(tint, Offset(w * 0.12f, h * 0.30f), Size(w * 0.76f, h * 0.52f), CornerRadius(w * 0.08f), style = Stroke(stroke))
        drawLine(tint, Offset(w * 0.22f, h * 0.20f), Offset(w * 0.78f, h * 0.20f), stroke, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.32f, h * 0.11f), Offset(w * 0.68f, h * 0.11f), stroke, StrokeCap.Round)
    }
}

/** Three leaning spines: the collection button. */
@Composable
fun CollectionGlyph(tint: Color) {
    // Same fractional layout as EpisodesGlyph, with a slightly thicker 9% stroke.
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        val h = size.height
        val stroke = w * 0.09f
        drawLine(tint, Offset(w * 0.22f, h * 0.18f), Offset(w * 0.22f, h * 0.84f), stroke, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.42f, h * 0.18f), Offset(w * 0.42f, h * 0.84f), stroke, StrokeCap.Round)
        // The third spine runs from upper left to lower right, the leaning one; the last line is
        // the base under all three.
        drawLine(tint, Offset(w * 0.60f, h * 0.22f), Offset(w * 0.80f, h * 0.82f), stroke, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.14f, h * 0.86f), Offset(w * 0.88f, h * 0.86f), stroke, StrokeCap.Round)
    }
}
