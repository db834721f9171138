package co.lorrenor.app.feature.home

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.data.ContinueItem
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.ImdbChip
import co.lorrenor.app.designsystem.GlassChip
import co.lorrenor.app.designsystem.PosterChips
import co.lorrenor.app.designsystem.TypeChip
import co.lorrenor.app.designsystem.YearChip
import co.lorrenor.app.designsystem.LocalBarInsets
import co.lorrenor.app.designsystem.MovieRow
import co.lorrenor.app.designsystem.LocalHomeAtTop
import co.lorrenor.app.designsystem.WaterDropCta
import co.lorrenor.app.designsystem.WishlistHeart
import co.lorrenor.app.feature.offline.OfflineAwareError
import co.lorrenor.app.ui.HomeUiState
import co.lorrenor.app.ui.HomeViewModel
import co.lorrenor.app.ui.LoadingBox
import co.lorrenor.app.ui.VMFactory
import coil.compose.AsyncImage
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Spotlight timing: a 1000× looping list that auto-advances every ~8 s,
// pauses while the user drags, and stays centred on the active card.
private const val SPOTLIGHT_LOOPS = 1000
private const val SPOTLIGHT_ADVANCE_MS = 8_000L

// Coverflow depth tuning, applied per item according to its own distance from
// the viewport centre: each item shrinks and fades with distance, and slides
// by a fraction of that offset.
private const val RAIL_FAR_SCALE = 0.32f   // a far item sits 32% smaller
private const val RAIL_FAR_ALPHA = 0.42f   // a far item fades by 42%
private const val RAIL_SLIDE = 0.10f       // fraction of the centre offset applied as horizontal shift

@Composable
fun HomeScreen(
    factory: VMFactory,
    onMovie: (String) -> Unit,
    onOffline: () -> Unit = {},
    onOfflineMovie: (String) -> Unit = {},
) {
    // The ViewModel is scoped to the current owner, so the factory is used only on first creation
    // and later recompositions reuse the same instance.
    val vm: HomeViewModel = viewModel(factory = factory)
    val state = vm.state
    when (state) {
        is HomeUiState.Loading -> LoadingBox()
        is HomeUiState.Error -> OfflineAwareError(state.message, onRetry = { vm.load() }, onOffline = onOffline, onOfflineMovie = onOfflineMovie)
        is HomeUiState.Ready -> {
            // Only rails of type "movie_row" are shown. The first feeds the spotlight and the rest
            // become rail cards below.
            val movieRails = state.data.rails.filter { it.type == "movie_row" }
            // At most 10 spotlight movies. This is empty when there is no movie rail or it has no
            // items, and then the spotlight item is skipped.
            val movies = movieRails.firstOrNull()?.items?.take(10).orEmpty()

            val insets = LocalBarInsets.current
            val listState = rememberLazyListState()

            // Publish whether the list is scrolled to the top. The small offset
            // threshold avoids flapping on sub-pixel settle jitters right at the
            // boundary.
            val atTop by remember {
                // Both reads are snapshot state, so this recomputes on scroll but only notifies
                // readers when the boolean flips. 32 is in pixels, not dp.
                derivedStateOf {
                    listState.firstVisibleItemIndex == 0 &&
                        listState.firstVisibleItemScrollOffset < 32
                }
            }
            val atTopState = LocalHomeAtTop.current
            // This runs only when atTop changes. When no holder is provided (null), nothing is
            // published.
            androidx.compose.runtime.LaunchedEffect(atTop) { atTopState?.value = atTop }

            LazyColumn(
                state = listState,
                // No top padding; the bottom leaves room for the bottom bar.
                contentPadding = PaddingValues(bottom = insets.bottomBar + 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The spotlight is a regular item, so it scrolls away with the page.
                if (movies.isNotEmpty()) {
                    // This is reached only with at least one movie, so Spotlight always has count
                    // ≥ 1 here.
                    item {
                        Spotlight(movies, onMovie)
                    }
                }

                // Continue-watching row, shown only when there is something to resume.
                if (vm.continueItems.isNotEmpty()) {
                    item { ContinueRow(vm.continueItems, onMovie) }
                }

                // Start at index 1: the first movie rail already feeds the spotlight.
                items(movieRails.drop(1)) { rail -> MovieRow(rail.title, rail.items, onMovie) }
            }
        }
    }
}

/** One large landscape "spotlight" banner above a looping row of small
 *  posters. Swiping the row swaps which movie fills the banner; the centred
 *  poster is highlighted. */
@Composable
private fun Spotlight(movies: List<MovieCard>, onMovie: (String) -> Unit) {
    val count = movies.size
    // Virtual, effectively-infinite loop; a single item when there is nothing
    // to loop.
    val loopCount = if (count > 1) count * SPOTLIGHT_LOOPS else 1
    // Start in the middle so the strip feels "infinite" in both directions,
    // landing on the first movie.
    val startIndex = if (count > 1) count * (SPOTLIGHT_LOOPS / 2) else 0
    // With 10 movies the row has 10 × 1000 = 10,000 virtual items and starts at 10 × 500 = 5,000.
    // Since 5,000 % 10 = 0, the first movie is selected, with about 5,000 items to scroll in each
    // direction.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = startIndex)
    val scope = rememberCoroutineScope()

    // The last centred virtual index, kept in rememberSaveable so it survives
    // configuration changes.
    var lastCentered by rememberSaveable { mutableStateOf(startIndex) }

    // The item nearest the horizontal viewport centre of the poster LazyRow's
    // layoutInfo. Falls back to the last known value while measuring (empty
    // viewport) or if no item matches (``minByOrNull`` returns null).
    val centeredVirtual by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val visible = info.visibleItemsInfo
            if (visible.isEmpty()) {
                // lastCentered is snapshot state, so reading it here also makes the derived value
                // recompute when it changes.
                lastCentered
            } else {
                // Horizontal viewport centre (the row is horizontal).
                val viewportCenter = (info.viewportStartOffset + info.viewportEndOffset) / 2f
                // The visible item whose centre is closest to the viewport centre wins. On a tie,
                // minByOrNull keeps the first one in visible order.
                visible.minByOrNull { item ->
                    val itemCenter = item.offset + item.size / 2f
                    abs(itemCenter - viewportCenter)
                }?.index ?: lastCentered
            }
        }
    }

    // This copies the centred index back so the empty-viewport fallback, and the saved value,
    // match the last real position.
    LaunchedEffect(centeredVirtual) {
        lastCentered = centeredVirtual
    }

    // Banner always follows the centred (selected) poster, so the big image and
    // its title/meta are one card rather than two unrelated things.
    val banner = movies[if (count > 0) centeredVirtual % count else 0]

    // Auto-advance the strip so the spotlight rolls on its own. Every
    // SPOTLIGHT_ADVANCE_MS the row scrolls exactly one poster right; the
    // banner follows because it derives from the centred item. While the user
    // is dragging (isScrollInProgress) we skip the tick so we never fight a
    // gesture; after release the next advance resumes from wherever it settled,
    // so the loop continues seamlessly from the new position.
    LaunchedEffect(count) {
        // With zero or one movie there is nothing to roll to. Keying the effect on count restarts
        // the timer whenever the list size changes.
        if (count <= 1) return@LaunchedEffect
        while (true) {
            delay(SPOTLIGHT_ADVANCE_MS)
            // This reads the live scroll flag at each tick, so a tick that lands mid-drag or
            // mid-fling is dropped rather than queued.
            if (!listState.isScrollInProgress) {
                // A failed tick is skipped; the next cycle advances again.
                runCatching {
                    // animateScrollToItem brings the target to the start of the content area. The
                    // horizontal content padding of (maxWidth - posterWidth) / 2 puts that
                    // position in the viewport centre, so the next poster becomes the centred one.
                    listState.animateScrollToItem(centeredVirtual + 1)
                }
            }
        }
    }

    // Poster width; the row's side padding of (maxWidth - posterWidth) / 2
    // centres a poster in the viewport.
    val posterWidth = 128.dp
    // This shares the row's listState, so flings settle on a whole poster instead of stopping
    // between two.
    val snapFling = rememberSnapFlingBehavior(listState)
    // Banner height follows the width but is clamped so it stays a reasonable
    // landscape banner on both phones and wide screens.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Examples: 360dp gives 252dp, clamped up to 255dp. 400dp gives 280dp. 600dp gives 420dp,
        // clamped down to 350dp.
        val heroHeight = (maxWidth * 0.70f).coerceIn(255.dp, 350.dp)
        Column(Modifier.fillMaxWidth()) {
        // Full-bleed hero: the image fills the whole width. The scrim keeps
        // the title, chips and CTA legible.
        Box(
            Modifier
                .fillMaxWidth()
                .height(heroHeight),
        ) {
            // Crossfade animates whenever this value stops being equal to the previous target, so
            // each new centred movie fades in.
            val current = banner
            // Cross-fade between movies as the spotlight rolls on its own.
            Crossfade(
                targetState = current,
                label = "heroBanner",
            ) { m ->
                Box(Modifier.fillMaxSize()) {
                    // The landscape backdrop fills the hero, and poster_url is used when
                    // backdrop_url is blank.
                    AsyncImage(
                        model = m.backdrop_url.ifBlank { m.poster_url },
                        contentDescription = m.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Legibility scrims: a light wash at the top and a strong
                    // dark one behind the bottom text block.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    0f to Color.Black.copy(alpha = 0.42f),
                                    0.14f to Color.Transparent,
                                    0.28f to Color.Transparent,
                                    0.5f to Color.Black.copy(alpha = 0.24f),
                                    0.72f to Color.Black.copy(alpha = 0.52f),
                                    0.9f to Color.Black.copy(alpha = 0.84f),
                                    1f to Color.Black.copy(alpha = 0.93f),
                                ),
                            ),
                    )
                }
            }

            // Title, chips, and CTA sit inside the poster area (over the image,
            // anchored near the bottom) so the banner reads as ONE stack rather than
            // an image with orphan text below it.
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            ) {
                // This falls back to title when title_en is blank, so the hero line is never empty
                // for a movie that has a title.
                val heroTitle = if (banner.title_en.isBlank()) banner.title else banner.title_en
                val heroFa = banner.title_fa
                Text(
                    heroTitle,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = FpTheme.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Persian title in small type, only when it differs from the
                // title above.
                if (heroFa.isNotBlank() && heroFa != heroTitle) {
                    Text(
                        heroFa,
                        style = MaterialTheme.typography.bodySmall,
                        color = FpTheme.textSoft,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // Rating and year chips appear only for positive values, so an
                // unrated movie never shows a "0.0" chip; the type chip is
                // always shown.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    banner.imdb_rating?.takeIf { it > 0.0 }?.let { ImdbChip(it) }
                    TypeChip(banner.is_series)
                    banner.year?.takeIf { it > 0 }?.let { YearChip(it) }
                    Spacer(Modifier.weight(1f))
                    // This always opens the banner movie, which is the centred poster's movie.
                    WaterDropCta("تماشا", onClick = { onMovie(banner.slug) })
                }
            }
        }

        // Snapping poster strip; ContentScale.Crop keeps each portrait poster
        // filling its slot.
        Spacer(Modifier.height(12.dp))
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = (this@BoxWithConstraints.maxWidth - posterWidth) / 2),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            flingBehavior = snapFling,
        ) {
            // Virtual indices are unique even though movies repeat every count items, so the index
            // itself is a stable key.
            items(loopCount, key = { it }) { index ->
                if (count == 0) return@items
                // The virtual index wraps onto the list, so count must be positive and no larger than
                // items.size. With count 5, index 12 shows item 2.
                val poster = movies[index % count]
                // Only this exact virtual index counts as centred, not other copies of the same movie.
                val isCenter = index == centeredVirtual

                // The centred poster draws above its neighbours wherever they overlap.
                Box(
                    modifier = Modifier
                        .zIndex(if (isCenter) 1f else 0f)
                        .width(posterWidth)
                        .aspectRatio(1f / 1.5f)
                        .graphicsLayer {
                            // Each item's own distance from the current viewport centre,
                            // normalised to its size, drives its depth.
                            val li = listState.layoutInfo
                            val center =
                                (li.viewportStartOffset + li.viewportEndOffset) / 2f
                            val item = li.visibleItemsInfo.firstOrNull { it.index == index }
                            // An item not yet laid out falls back to the viewport centre, so it shows at
                            // full size and opacity with no shift.
                            val itemCenter = item?.let { it.offset + it.size / 2f } ?: center
                            // This avoids dividing by zero for an item measured at zero size.
                            val itemSize = item?.size?.toFloat()?.takeIf { it > 0 } ?: 1f
                            // With a size of 300 and an offset of 150, distance is 0.5, giving a scale of
                            // 0.84 and an alpha of 0.79. Past one item size the value stays at 1.
                            val distance = (abs(itemCenter - center) / itemSize).coerceIn(0f, 1f)
                            val scale = 1f - RAIL_FAR_SCALE * distance
                            scaleX = scale
                            scaleY = scale
                            alpha = 1f - RAIL_FAR_ALPHA * distance
                            // The offset between item centre and viewport centre shifts
                            // the whole poster horizontally — the coverflow "slide".
                            translationX = (center - itemCenter) * RAIL_SLIDE
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Recentre this poster onto the banner — exactly what
                    // swiping does — instead of opening the movie. One tap
                    // recentres; tapping the now-selected one opens it.
                    SpotlightPoster(card = poster, selected = isCenter, onClick = {
                        if (isCenter) onMovie(poster.slug)
                        else scope.launch { listState.animateScrollToItem(index = index) }
                    })
                }
            }
        }
        }
    }
}

@Composable
private fun SpotlightPoster(card: MovieCard, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(FpRadius.sm)
    // Clipping comes before background and border, so both follow the rounded corners. The
    // selected poster gets a thicker, tinted border.
    Box(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) Color(0x6670AAFF) else Color(0x12FFFFFF),
                shape,
            )
            .clickable(onClick = onClick),
    ) {
        AsyncImage(
            model = card.poster_url,
            contentDescription = card.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Year and rating chips along the bottom edge.
        PosterChips(card.year, card.imdb_rating, Modifier.align(Alignment.BottomCenter))
        // Wishlist toggle in the top corner.
        WishlistHeart(card.id, card.in_wishlist, Modifier.align(Alignment.TopEnd).padding(6.dp))
    }
}

@Composable
private fun ContinueRow(items: List<ContinueItem>, onMovie: (String) -> Unit) {
    Column(Modifier.padding(vertical = 8.dp)) {
        Text(
            "ادامه\u200cی تماشا",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(8.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp)) {
            // Items without a slug still render, but tapping them does nothing.
            items(items) { c ->
                ContinueCard(c) { c.slug.ifBlank { null }?.let(onMovie) }
            }
        }
    }
}

@Composable
private fun ContinueCard(item: ContinueItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier.padding(end = 10.dp).width(250.dp)
            .clip(RoundedCornerShape(FpRadius.sm))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.65f))
            .clickable(onClick = onClick).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            AsyncImage(item.poster_url, item.title, Modifier.width(72.dp).height(96.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentScale = ContentScale.Crop)
            Spacer(Modifier.height(4.dp))
            // progress_percent is on a 0–100 scale. For example, 45 gives 0.45, and values below 0
            // or above 100 are pinned to the bar's ends.
            val p = (item.progress_percent / 100.0).toFloat().coerceIn(0f, 1f)
            LinearProgressIndicator(progress = { p }, modifier = Modifier.width(72.dp).height(3.dp).clip(RoundedCornerShape(2.dp)))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (item.subtitle.isNotBlank()) Text(item.subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (item.type_label.isNotBlank()) { Spacer(Modifier.height(2.dp)); Text(item.type_label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (item.remaining_label.isNotBlank()) { Spacer(Modifier.height(4.dp)); GlassChip { Text(item.remaining_label, style = MaterialTheme.typography.labelSmall, color = FpTheme.text) } }
        }
    }
}
