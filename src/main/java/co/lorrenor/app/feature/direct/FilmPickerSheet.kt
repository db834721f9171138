/*
 * Bottom-sheet pickers search titles by name as the user types and hand the chosen one back to the
 * caller. Both sheets follow the same flow. The query text drives a LaunchedEffect that waits 320
 * ms, calls a repository, and stores the results. The list area then shows a hint, a not-found
 * message or a lazy list of rows. FilmPickerSheet returns a MediaTagRef built by toMediaTagRef
 * along with its MovieCard, while ReadyTitlePickerSheet keeps only items with a positive asset_id
 * and returns the WpTitleItem itself. PendingTagStrip lists tags the caller has already picked,
 * each with a remove action keyed by media id.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.MediaTagRef
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.data.WpTitleItem
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import co.lorrenor.app.ui.auth.faDigits as faNum
import kotlinx.coroutines.delay

/**
 * Looks a movie/series up by name (debounced) and hands the picked one to [onPick]
 * as a MediaTagRef together with its card.
 */
@Composable
fun FilmPickerSheet(
    container: AppContainer,
    onPick: (MediaTagRef, MovieCard) -> Unit,
    onClose: () -> Unit,
    title: String = "معرفی فیلم یا سریال",
    hint: String = "اسم اثری که می\u200cخواهی معرفی کنی را بنویس.",
    busyId: Int = 0
) {
    // Only query is edited directly; results, loading and searched are written solely by the
    // effect below and live as long as this composition.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<MovieCard>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var searched by remember { mutableStateOf(false) }

    // Keying on query restarts the effect on every keystroke and cancels the previous run, so the
    // 320 ms delay acts as a debounce: typing "inc" quickly only searches "inc", because the runs
    // for "in" are cancelled during their delay.
    LaunchedEffect(query) {
        val q = query.trim()
        // Fewer than two characters after trimming (for example "a " becomes "a") clears
        // everything and resets searched so the hint shows instead of "not found". loading is
        // reset here because a cancelled run may have left it true.
        if (q.length < 2) {
            results = emptyList(); searched = false; loading = false; return@LaunchedEffect
        }
        delay(320)
        // Set only after the debounce, so a query abandoned during the delay does not start the
        // spinner on its own.
        loading = true
        // A Failure is treated like an empty result. Once searched becomes true it shows the same
        // not-found message, with no separate error text.
        when (val result = container.contentRepository.search(q)) {
            is ApiResult.Success -> results = result.data.items
            is ApiResult.Failure -> results = emptyList()
        }
        loading = false
        // searched tells "not searched yet" apart from "searched and found nothing"; the when
        // below needs both flags to pick a branch.
        searched = true
    }

    SolidSheet(title = title, onClose = onClose, heightFraction = 0.82f) {
        Column(Modifier.fillMaxSize()) {
            // Search field — value + hint are siblings (no Material field labels).
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp).clip(RoundedCornerShape(14.dp))
                    .background(Dm.well).border(1.dp, Dm.line, RoundedCornerShape(14.dp))
                    .padding(horizontal = 13.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilmTagGlyph()
                Spacer(Modifier.width(9.dp))
                // The Box stacks the placeholder over the field, and weight(1f) gives it the width
                // left between the glyph and the spinner.
                Box(Modifier.weight(1f)) {
                    BasicTextField(
                        value = query, onValueChange = { query = it },
                        textStyle = TextStyle(color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily),
                        singleLine = true, cursorBrush = SolidColor(Dm.rose), modifier = Modifier.fillMaxWidth()
                    )
                    // This checks the raw query, not the trimmed one, so typing even a single
                    // space hides the placeholder.
                    if (query.isEmpty()) {
                        Text("نام فیلم یا سریال…", color = Dm.faint, fontSize = 14.sp, fontFamily = fpFontFamily)
                    }
                }
                if (loading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Dm.rose)
            }

            Spacer(Modifier.height(6.dp))
            // Branch order matters. While a two-plus-character query is in its debounce or
            // loading, the else branch keeps showing the previous results, so results for "ab"
            // stay visible until "abc" returns.
            when {
                query.trim().length < 2 ->
                    PickerHint(hint)
                // !loading keeps the not-found message from showing while a newer search is still
                // running.
                searched && results.isEmpty() && !loading ->
                    PickerHint("چیزی با این نام پیدا نشد.")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by card id, which LazyColumn requires to be unique within one
                    // result list. busyId defaults to 0, so a row shows a spinner only when the
                    // caller passes a matching id.
                    items(results, key = { it.id }) { card ->
                        MovieResultRow(card = card, loading = busyId == card.id) { onPick(card.toMediaTagRef(), card) }
                    }
                }
            }
        }
    }
}

/** One film row in a search results list (poster slab, localized title, type · year · rating). */
@Composable
private fun MovieResultRow(card: MovieCard, loading: Boolean = false, onClick: () -> Unit) {
    // The whole row is the click target; the trailing text or spinner is only a visual cue.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 18.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(44.dp, 63.dp).clip(RoundedCornerShape(8.dp)).background(Dm.well)) {
            AsyncImage(model = card.poster_url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Column(Modifier.weight(1f)) {
            // Falls back to the English title when the Persian one is empty or whitespace only.
            Text(
                card.title_fa.ifBlank { card.title_en }, color = FpTheme.text, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, fontFamily = fpFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(3.dp))
            // A series with a year and a rating yields "سریال · year · IMDb rating", with both
            // numbers passed through faNum. A null or non-positive year and a null rating are left
            // out, and any type other than "series" is labelled فیلم.
            val meta = buildString {
                append(if (card.type == "series") "سریال" else "فیلم")
                card.year?.takeIf { it > 0 }?.let { append(" · ").append(faNum(it)) }
                card.imdb_rating?.let { append(" · IMDb ").append(faNum(it)) }
            }
            Text(meta, color = Dm.faint, fontSize = 11.5.sp, fontFamily = fpFontFamily)
        }
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Dm.rose)
        } else {
            Text("انتخاب", color = Dm.rose, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, fontFamily = fpFontFamily)
        }
    }
}

/**
 * Title picker for watching together: searches by name and offers only titles that have a
 * playable asset (asset_id > 0). Picking returns the concrete [WpTitleItem].
 */
@Composable
fun ReadyTitlePickerSheet(
    container: AppContainer,
    title: String,
    busyId: Int,
    onPick: (WpTitleItem) -> Unit,
    onClose: () -> Unit,
) {
    // Same state shape as FilmPickerSheet, but the list holds watch-party items, not cards.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<WpTitleItem>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var searched by remember { mutableStateOf(false) }

    LaunchedEffect(query) {
        val q = query.trim()
        // The same two-character rule and state reset as the other picker.
        if (q.length < 2) { results = emptyList(); searched = false; loading = false; return@LaunchedEffect }
        delay(320)
        loading = true
        // The asset filter runs after a successful search. For hits with asset_id 5, 0 and 12,
        // only two rows appear, and if every hit lacks an asset, the not-ready message below is
        // shown.
        results = when (val result = container.watchPartyRepository.findTitles(q)) {
            is ApiResult.Success -> result.data.items.filter { item -> item.asset_id > 0 }
            is ApiResult.Failure -> emptyList()
        }
        loading = false
        searched = true
    }

    SolidSheet(title = title, onClose = onClose, heightFraction = 0.82f) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp).clip(RoundedCornerShape(14.dp))
                    .background(Dm.well).border(1.dp, Dm.line, RoundedCornerShape(14.dp))
                    .padding(horizontal = 13.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FilmTagGlyph()
                Spacer(Modifier.width(9.dp))
                Box(Modifier.weight(1f)) {
                    BasicTextField(
                        value = query, onValueChange = { query = it },
                        textStyle = TextStyle(color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily),
                        singleLine = true, cursorBrush = SolidColor(Dm.rose), modifier = Modifier.fillMaxWidth()
                    )
                    if (query.isEmpty()) {
                        Text("نام فیلم یا سریال…", color = Dm.faint, fontSize = 14.sp, fontFamily = fpFontFamily)
                    }
                }
                if (loading) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Dm.rose)
            }

            Spacer(Modifier.height(6.dp))
            when {
                query.trim().length < 2 ->
                    PickerHint("چه چیزی را با هم ببینید؟ اسمش را بنویس؛ فقط عنوان\u200cهایی می\u200cآیند که همین حالا قابل پخش همزمان\u200cاند.")
                searched && results.isEmpty() && !loading ->
                    PickerHint("عنوانی با این نام برای تماشای همزمان آماده نیست.")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // The key pairs movie_id with asset_id so one movie listed with two assets
                    // still gets distinct keys. busyId is compared with movie_id, so every row of
                    // that movie shows the spinner.
                    items(results, key = { "${it.movie_id}:${it.asset_id}" }) { item ->
                        TitleResultRow(item = item, loading = busyId == item.movie_id) { onPick(item) }
                    }
                }
            }
        }
    }
}

/** One row of the ready-title picker: poster, title, type · year, and a spinner while [loading]. */
@Composable
fun TitleResultRow(item: WpTitleItem, loading: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(width = 44.dp, height = 63.dp)
                .clip(RoundedCornerShape(8.dp)).background(Dm.well),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = item.poster_url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Column(Modifier.weight(1f)) {
            // item.title is shown as given, with no fallback title.
            Text(item.title,
                color = FpTheme.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1)
            Spacer(Modifier.height(3.dp))
            Text(buildString {
                append(if (item.type == "series") "سریال" else "فیلم")
                // year is read as a plain number here; zero or negative years are omitted, leaving
                // only the type label.
                if (item.year > 0) { append(" · "); append(faNum(item.year)) }
            }, color = Dm.faint, fontSize = 11.5.sp,
                fontFamily = fpFontFamily)
        }
        if (loading)
            CircularProgressIndicator(Modifier.size(16.dp),
                color = Dm.rose, strokeWidth = 2.dp)
        else
            Text("بزن بریم",
                color = Dm.rose, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily)
    }
}

/** The tag reference for a picked card; any type other than "series" is sent as "movie". */
fun MovieCard.toMediaTagRef(): MediaTagRef {
    // Only the exact string "series" maps to series; null-free but unknown types such as "anime"
    // become "movie".
    val mt = if (type == "series") "series" else "movie"
    return MediaTagRef(media_id = id, media_type = mt)
}

@Composable
private fun PickerHint(text: String) {
    // Top-aligned with padding, so short and long hints both start near the search field rather
    // than centred in the sheet.
    Box(Modifier.fillMaxSize().padding(30.dp), contentAlignment = Alignment.TopCenter) {
        Text(text, color = Dm.faint, fontSize = 13.sp, fontFamily = fpFontFamily, lineHeight = 26.sp)
    }
}

/** Pending film tags, each with a "حذف" action that removes it by media id. */
@Composable
fun PendingTagStrip(tags: List<Pair<MediaTagRef, String>>, onRemove: (Int) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        // Each pair is a tag and the label the caller wants shown for it; rows appear in list
        // order.
        tags.forEach { (tag, label) ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(11.dp))
                    .background(Color(0x1AFF4D7B.toInt())).border(1.dp, Color(0x40FF4D7B.toInt()), RoundedCornerShape(11.dp))
                    .padding(horizontal = 11.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilmTagGlyph()
                Text(label, color = FpTheme.text, fontSize = 12.5.sp, fontFamily = fpFontFamily, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(
                    "حذف", color = Dm.faint, fontSize = 11.5.sp, fontFamily = fpFontFamily,
                    modifier = Modifier.clickable { onRemove(tag.media_id) }
                )
            }
        }
    }
}
