/*
 * A full-height Compose sheet in which the user searches for films or series and adds them to one
 * list. The caller owns the query text, the results and the searching, searched and failed flags,
 * and it receives each edit through onQuery. The sheet only decides what to show: either a hint or
 * the results list. Each row's state comes from the caller's inList and pending id sets, and only
 * Addable rows forward taps to onAdd. Counts, years and ratings are shown with Persian digits by
 * faDigits.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.SolidSheet
import co.lorrenor.app.designsystem.fpFontFamily
import coil.compose.AsyncImage
import java.util.Locale

/**
 * Sheet for adding films to a list: a search box with per-row Add. The caller
 * runs the search and supplies [results]; this composable is pure UI.
 */
@Composable
fun AddFilmsSheet(
    listTitle: String,
    itemCount: Int,
    query: String,
    onQuery: (String) -> Unit,
    results: List<MovieCard>,
    searching: Boolean,
    searched: Boolean,
    failed: Boolean,
    inList: Set<Int>,
    pending: Set<Int>,
    onAdd: (MovieCard) -> Unit,
    onClose: () -> Unit,
    autoFocus: Boolean = true
) {
    // A blank or whitespace-only title falls back to a generic word, so the sheet header never
    // shows empty quotes.
    val name = listTitle.trim().ifBlank { "لیست" }
    SolidSheet(
        title = "افزودن به «$name»",
        onClose = onClose,
        heightFraction = 0.86f
    ) {
        Column(Modifier.fillMaxSize()) {
            // Search field
            SearchField(query, onQuery, searching, autoFocus)

            // Existing-count note
            Text(
                "${faDigits(itemCount.toString())} عنوان در این لیست",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 9.dp, bottom = 4.dp)
            )

            // Results area
            when {
                // The branch order matters. A query shorter than two characters after trimming,
                // such as "a " (which trims to "a"), always shows the prompt. This hides any
                // failed or empty-result state left over from an earlier query.
                query.trim().length < 2 -> {
                    Hint("نام فیلم یا سریالی را که می\u200cخواهی به این لیست اضافه شود بنویس.")
                }
                // The error is shown only when no search is running. While a new search runs,
                // control falls through to the list, which keeps the current results visible and
                // the spinner showing in the field.
                failed && !searching -> {
                    Hint("جستجو انجام نشد. اتصال اینترنت را بررسی کن و دوباره بنویس.")
                }
                // The empty message needs searched to be true. Before the first search finishes,
                // an empty results list reaches the else branch and draws an empty LazyColumn
                // instead of "nothing found".
                searched && !searching && results.isEmpty() -> {
                    Hint("چیزی با این نام پیدا نشد.")
                }
                else -> {
                    // imePadding lifts the list's bottom above the on-screen keyboard, so the last
                    // rows can still be scrolled into view while typing.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .imePadding(),
                        contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp)
                    ) {
                        items(results.size) { idx ->
                            val m = results[idx]
                            // InList is checked before pending, so an id found in both sets shows
                            // as already in the list rather than as a spinner.
                            val state = when {
                                inList.contains(m.id) -> RowState.InList
                                pending.contains(m.id) -> RowState.Adding
                                else -> RowState.Addable
                            }
                            // The lambda captures this row's card, so onAdd receives the tapped
                            // film. ResultRow calls it only in the Addable state.
                            ResultRow(m, state) { onAdd(m) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SearchField(query: String, onQuery: (String) -> Unit, searching: Boolean, autoFocus: Boolean) {
    // remember keeps the same FocusRequester across recompositions, so the one passed to
    // focusRequester below is also the one that receives requestFocus.
    val focus = remember { FocusRequester() }
    if (autoFocus) {
        // LaunchedEffect(Unit) runs once when the field enters composition, not on every
        // keystroke. runCatching discards any exception requestFocus throws, such as when the
        // requester is not attached yet, so the sheet still opens, just without focus.
        LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(FpColor.glassWell)
            .border(1.dp, FpColor.glassBorder, RoundedCornerShape(14.dp))
            .padding(start = 12.dp, end = 6.dp)
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The search icon is decorative, so it has no content description and screen readers skip
        // it.
        Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = FpTheme.textSoft)
        Spacer(Modifier.width(9.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            BasicTextField(
                value = query,
                onValueChange = onQuery,
                singleLine = true,
                textStyle = TextStyle(color = FpTheme.text, fontSize = 14.sp, fontFamily = fpFontFamily),
                cursorBrush = SolidColor(FpColor.brandBlue),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
            )
            // The placeholder is stacked in the same Box as the field and drawn only while the
            // query is empty, so it disappears on the first character.
            if (query.isEmpty()) {
                Text("نام فیلم یا سریال…", color = FpTheme.textSoft, fontSize = 14.sp, maxLines = 1)
            }
        }
        // The 36dp trailing slot has a fixed size, so the text field's width doesn't change when
        // the spinner or clear button appears. The spinner takes priority over the clear button,
        // and the slot stays blank when neither applies.
        Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            when {
                searching -> CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = FpColor.brandBlue,
                    strokeWidth = 2.dp
                )
                // Clearing sends an empty string through onQuery. The sheet then falls back to the
                // short-query prompt, because the length check comes first.
                query.isNotEmpty() -> Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .clickable { onQuery("") },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "پاک کردن",
                        modifier = Modifier.size(17.dp),
                        tint = FpTheme.textSoft
                    )
                }
            }
        }
    }
}

@Composable
private fun ResultRow(card: MovieCard, state: RowState, onAdd: () -> Unit) {
    // The whole row is clickable only when Addable. Taps during Adding or on an InList row do
    // nothing, so they can't trigger a duplicate add.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (state == RowState.Addable) Modifier.clickable { onAdd() } else Modifier)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(width = 44.dp, height = 66.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(FpTheme.surface3)
        ) { AsyncImage(card.poster_url, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            // The title falls back from title_fa to title to title_en, using the first one that
            // isn't blank.
            Text(
                text = card.title_fa.ifBlank { card.title }.ifBlank { card.title_en },
                color = FpTheme.text,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = metaLine(card),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(10.dp))
        // Add / Adding / In-list control — fixed min width so rows align.
        Box(Modifier.widthIn(min = 78.dp), contentAlignment = Alignment.Center) {
            when (state) {
                // The InList pill has no click handler, so an added film can't be added again from
                // this row.
                RowState.InList -> Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x1F34D399))
                        .border(1.dp, Color(0x4D34D399), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFF6EE7B7))
                    Spacer(Modifier.width(4.dp))
                    Text("در لیست", color = Color(0xFF6EE7B7), fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
                // clearAndSetSemantics replaces the transparent label's text with one description,
                // so accessibility services announce the adding state instead of the hidden word.
                RowState.Adding -> Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x29FF6296))
                        .border(1.dp, Color(0x4DFF6296), RoundedCornerShape(50))
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                        .clearAndSetSemantics { contentDescription = "در حال افزودن" },
                    contentAlignment = Alignment.Center
                ) {
                    // Width stays reserved via the invisible label; the spinner
                    // overlays it so the row doesn't jump.
                    Text("افزودن", color = Color.Transparent, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                    // The spinner is centred over the transparent label, so the pill keeps the
                    // Addable pill's width.
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = Color(0xFFFF8FA9),
                        strokeWidth = 2.dp
                    )
                }
                // The pill is clickable as well as the row, so both areas trigger the same single
                // onAdd call.
                RowState.Addable -> Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0xFFFF6296), Color(0xFFEC3A86))
                            )
                        )
                        .clickable { onAdd() }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("افزودن", color = FpTheme.textOnMedia, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    // The hint sits at the top of the free area with wide side padding, so longer messages wrap
    // into a narrow centred block.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 30.dp, vertical = 26.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.5.sp,
            textAlign = TextAlign.Center,
            lineHeight = 23.sp
        )
    }
}

/** Type · year · IMDb rating line, with Persian digits. */
private fun metaLine(m: MovieCard): String = buildString {
    // Either the is_series flag or a type of "series" marks the card as a series; everything else
    // is labelled as a film.
    append(if (m.is_series || m.type == "series") "سریال" else "فیلم")
    // A missing year, or a year of zero or less, is left out along with its separator, so a card
    // with no data shows just the type.
    m.year?.takeIf { it > 0 }?.let { append(" · ").append(faDigits(it.toString())) }
    m.imdb_rating?.takeIf { it > 0 }?.let {
        // Locale.US keeps '.' as the decimal separator whatever the device locale, and only ASCII
        // digits are converted afterwards. For example, 7.0 formats as "7.0" and becomes "۷.۰".
        append(" · IMDb ").append(faDigits("%.1f".format(Locale.US, it)))
    }
}

/** Persian digits; other characters are kept as they are. */
private fun faDigits(s: String): String = buildString {
    for (ch in s) {
        if (ch in '0'..'9') append('\u06F0' + (ch - '0')) else append(ch)
    }
}
