/*
 * Shows a search panel that slides in from the left over a fading scrim, with a search field and a
 * live list of suggestions from SearchViewModel. The scrim and the panel share one
 * MutableTransitionState, so they enter and leave together. Closing only flips that state's
 * target, and onClose runs once the exit animation has settled. Typing goes to vm.onQueryChange.
 * The keyboard search action and the see-all row both call vm.submitSearch and pass a non-null
 * result to onFullResults. Tapping a row calls vm.openMovie and passes a non-null result to
 * onMovie.
 */
package co.lorrenor.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.ImdbChip
import co.lorrenor.app.designsystem.fpFontFamily
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * سرچ‌ دِراوِر — اسلاید از لبهٔ چپ.
 */
@Composable
fun SearchDrawer(
    factory: VMFactory,
    onMovie: (String) -> Unit,
    onFullResults: (String) -> Unit,
    onClose: () -> Unit,
) {
    // The factory builds the ViewModel on first use; later recompositions get the same instance
    // from the ViewModelStoreOwner, so query and suggestions survive recomposition.
    val vm: SearchViewModel = viewModel(factory = factory)
    // Current state starts false and target starts true, so the first composition plays the enter
    // animations instead of showing the drawer already open.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // Keyed on both states so it reruns as the transition moves. On first composition current is
    // false but target is true, so nothing happens; after close(), current reaches false only when
    // the exit ends, and then onClose fires.
    LaunchedEffect(visible.currentState, visible.targetState) {
        if (!visible.targetState && !visible.currentState) onClose()
    }
    // Only changes the target, so the drawer stays composed through the exit animation. The back
    // key, the scrim and the close button all share this path.
    val close: () -> Unit = { visible.targetState = false }
    val focusRequester = remember { FocusRequester() }
    // System back while the drawer is shown runs the animated close instead of leaving the screen
    // at once.
    BackHandler(onBack = close)
    // Runs once after the first composition to focus the field; runCatching absorbs any exception
    // the focus request throws.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    // The trimmed copy only chooses what the results area shows. The field still shows the raw
    // vm.query, so a query of "   " shows the clear button but no results.
    val query = vm.query.trim()

    // چیدمان Ltr تا اسلاید همیشه از لبهٔ چپ دستگاه باشد.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // With the Ltr layout direction set above, TopStart pins the panel to the physical left
        // edge.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Composed before the panel, so the scrim lies beneath it and only fades.
            AnimatedVisibility(
                visibleState = visible,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                DrawerScrim(close)
            }

            // The offset lambda returns minus the full width, so the panel starts and ends fully
            // off the left edge. It takes 260 ms in and 220 ms out.
            AnimatedVisibility(
                visibleState = visible,
                enter = slideInHorizontally(tween(260)) { -it },
                exit = slideOutHorizontally(tween(220)) { -it },
            ) {
                // Belongs to the panel's composition, so coroutines started by clicks are
                // cancelled if the panel leaves composition.
                val scope = rememberCoroutineScope()
                // Read here because the drawWithCache lambda below is not composable; the draw
                // block uses the captured value.
                val hairline = FpTheme.hairline
                // The panel is 86% of the screen width. Shadow, background and the edge line come
                // before statusBarsPadding and the padding calls, so they cover the whole panel
                // while only the content is inset.
                Column(
                    Modifier.fillMaxHeight().fillMaxWidth(0.86f)
                        .shadow(24.dp)
                        .background(FpTheme.surface1)
                        .drawWithCache {
                            // Converted to pixels once per cache build; the cache is rebuilt when
                            // the size changes.
                            val border = 1.dp.toPx()
                            // Draws after the content, so the line sits on top at x = size.width,
                            // the panel's right edge that faces the scrim.
                            onDrawWithContent {
                                drawContent()
                                drawLine(
                                    hairline,
                                    start = Offset(size.width, 0f),
                                    end = Offset(size.width, size.height),
                                    strokeWidth = border,
                                )
                            }
                        }
                        .statusBarsPadding()
                        .statusBarSpace()
                        .padding(start = 16.dp, end = 16.dp),
                ) {
                    // ── هدر: دکمهٔ بستن + فیلد سرچ ──
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Uses the same animated close as the back key and the scrim.
                        CloseButton(close)
                        Spacer(Modifier.width(10.dp))
                        // Receives the untrimmed vm.query. A null result from submitSearch means
                        // no navigation happens.
                        SearchField(
                            query = vm.query,
                            onQueryChange = vm::onQueryChange,
                            onSearch = {
                                scope.launch { vm.submitSearch()?.let(onFullResults) }
                            },
                            onClear = { vm.resetSearch() },
                            requester = focusRequester,
                            modifier = Modifier.weight(1f),
                        )
                    }

                    // ── نتایج ──
                    Column(
                        Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                            .padding(top = 12.dp, bottom = 18.dp),
                    ) {
                        // Branch order matters. A blank query shows nothing. The spinner shows
                        // only while suggesting with an empty list, so earlier suggestions stay
                        // visible during a refresh. For example, query "ab" with suggesting true
                        // and no items gives LoadingState; once suggesting is false and the list
                        // is still empty, it gives EmptyState.
                        when {
                            query.isEmpty() -> {}
                            vm.suggesting && vm.suggestions.isEmpty() -> LoadingState()
                            vm.suggestions.isEmpty() -> EmptyState()
                            else -> {
                                // Each row is keyed by card.id, so its remembered entrance
                                // animation stays with the card when the list reorders. A card
                                // with a new id animates in fresh.
                                vm.suggestions.forEachIndexed { index, card ->
                                    key(card.id) {
                                        SearchResultRow(card, index) {
                                            scope.launch {
                                                // A null result from openMovie leaves the drawer as
                                                // it is.
                                                vm.openMovie(card)?.let(onMovie)
                                            }
                                        }
                                    }
                                }
                                Spacer(Modifier.height(8.dp))
                                // Follows the same path as the keyboard search action.
                                SeeAllRow(onClick = { scope.launch { vm.submitSearch()?.let(onFullResults) } })
                            }
                        }
                    }
                }
            }
        }
    }
}

// Translucent scrim behind the search drawer; tapping it dismisses the drawer.
@Composable
private fun DrawerScrim(dismiss: () -> Unit) {
    // Remembered so the source persists across recompositions. With indication null, a tap on the
    // scrim shows no ripple.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier.fillMaxSize()
            .background(Color(0x8005070C))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = dismiss,
            )
    )
}

// فاصلهٔ بالای هدر دراور.
private fun Modifier.statusBarSpace(): Modifier = padding(top = 10.dp)

/**
 * A 46 dp square with 16 dp corners. The clip comes before background and clickable, so the fill
 * and the touch area follow the rounded shape.
 */
@Composable
private fun CloseButton(onClick: () -> Unit) {
    Box(
        Modifier.size(46.dp).clip(RoundedCornerShape(16.dp))
            .background(FpTheme.surface2)
            .border(1.dp, FpTheme.hairline, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The content description gives screen readers a label for the close action.
        Icon(Icons.Filled.Close, "بستن", Modifier.size(20.dp), tint = FpTheme.textSoft)
    }
}

/**
 * A focus flag drives the animated rim color and the search icon tint. A placeholder lies over the
 * text field while the query is empty, and a clear chip appears only while it is not.
 */
@Composable
private fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    requester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Set from onFocusChanged on the text field below and read for the rim and icon colors.
    var focused by remember { mutableStateOf(false) }
    // Animates between the two rim colors whenever focus toggles instead of switching at once.
    val rim by animateColorAsState(
        if (focused) Color(0x8C2F7BFF) else Color(0x1FFFFFFF),
        label = "searchRim",
    )
    Row(
        modifier.height(46.dp).clip(RoundedCornerShape(16.dp))
            .background(Color(0x38000000))
            .border(1.dp, rim, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.Search,
            null,
            Modifier.size(19.dp),
            tint = if (focused) FpTheme.accentText else Color(0x8AFFFFFF),
        )
        Spacer(Modifier.width(9.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The requester attached here is the one the drawer focuses on open. The keyboard
            // shows a Search action, which calls onSearch, and the field is limited to a single
            // line.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth().focusRequester(requester)
                    .onFocusChanged { focused = it.isFocused },
                textStyle = TextStyle(color = FpTheme.text, fontSize = 14.5.sp, fontFamily = fpFontFamily),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                singleLine = true,
                cursorBrush = SolidColor(FpColor.brandBlue),
            )
            // Drawn after the field in the same Box, so it sits on top. It checks the raw query,
            // so even a single space hides it.
            if (query.isEmpty()) {
                Text("نام فیلم یا سریال…", color = FpTheme.textSoft, fontSize = 14.5.sp, fontFamily = fpFontFamily)
            }
        }
        // The clear chip calls onClear, and the drawer maps it to vm.resetSearch.
        if (query.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier.size(22.dp).clip(CircleShape).background(FpTheme.surface4).clickable(onClick = onClear),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Close, "پاک کردن", Modifier.size(13.dp), tint = FpTheme.textSoft)
            }
        }
    }
}

@Composable
private fun LoadingState() {
    // Centered under a 34 dp top gap, as a small 24 dp spinner with a 2 dp stroke.
    Box(Modifier.fillMaxWidth().padding(top = 34.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
    }
}

@Composable
private fun EmptyState() {
    // Full-width message shown when a search finished with no suggestions.
    Text(
        text = "نتیجه‌ای پیدا نشد. املای دیگری را امتحان کن.",
        modifier = Modifier.fillMaxWidth().padding(top = 30.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.5.sp,
        fontFamily = fpFontFamily,
    )
}

@Composable
private fun SeeAllRow(onClick: () -> Unit) {
    // Clip comes before background, border and clickable, so all of them follow the 14 dp rounded
    // shape.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(Color(0x1A2F7BFF))
            .border(1.dp, Color(0x382F7BFF), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "مشاهده همه‌ی نتایج",
            modifier = Modifier.weight(1f),
            color = Color(0xFFBBD4FF),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fpFontFamily,
        )
        Icon(Icons.Filled.Search, null, Modifier.size(15.dp), tint = Color(0x99BBD4FF))
    }
}

/**
 * Each row fades and rises into place after a delay that grows with its index. It shows a poster,
 * a main title, an optional English title, and a rating chip next to a type and year line.
 */
@Composable
private fun SearchResultRow(
    card: MovieCard,
    index: Int,
    onClick: () -> Unit,
) {
    // Remembered per card.id and starting at 0, so a row whose card changes replays the entrance.
    val entrance = remember(card.id) { Animatable(0f) }
    LaunchedEffect(card.id) {
        // The delay is 30 ms per index, capped at index 7. Index 3 waits 90 ms; index 12 waits the
        // same 210 ms as index 7.
        delay(index.coerceAtMost(7).toLong() * 30L)
        entrance.animateTo(1f, tween(230))
    }
    Row(
        Modifier.fillMaxWidth()
            .graphicsLayer {
                // The value is read inside the graphicsLayer block, so each animation frame
                // updates only the layer, not the composition. At progress 0.5 the row is half
                // transparent and 7 px low; 14f is in pixels, not dp.
                alpha = entrance.value
                translationY = (1f - entrance.value) * 14f
            }
            .clip(RoundedCornerShape(14.dp))
            .background(FpTheme.surfaceGhost)
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The surfaceVariant fill shows through until the poster loads, or stays if it never does.
        // Crop fills the 48×72 frame.
        Box(
            Modifier.width(48.dp).height(72.dp).clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = card.poster_url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            // Falls back to title when title_fa is blank.
            val main = card.title_fa.ifBlank { card.title }
            Text(
                main,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fpFontFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The English line is skipped when it is blank or equal to the main line, so it is not
            // repeated after the fallback.
            if (card.title_en.isNotBlank() && card.title_en != main) {
                Spacer(Modifier.height(2.dp))
                Text(
                    card.title_en,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 10.5.sp,
                    fontFamily = fpFontFamily,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The chip appears only for a rating above zero; null or 0.0 shows nothing.
                card.imdb_rating?.takeIf { it > 0.0 }?.let { ImdbChip(it) }
                // The line always starts with the series or film label, then the year in Persian
                // digits if it is above zero, joined by " · ". A series from 2019 gives the series
                // label, " · ", then "۲۰۱۹".
                val meta = buildList {
                    add(if (card.is_series) "سریال" else "فیلم")
                    card.year?.takeIf { it > 0 }?.let { add(faDigits(it)) }
                }.joinToString(" · ")
                Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp, fontFamily = fpFontFamily)
            }
        }
    }
}

/**
 * Maps each ASCII digit to the Persian digit at the same offset and passes any other character
 * through. For example, 2019 becomes "۲۰۱۹" and -5 becomes "-۵".
 */
private fun faDigits(value: Int): String {
    val digits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
    return value.toString().map { if (it in '0'..'9') digits[it - '0'] else it }.joinToString("")
}
