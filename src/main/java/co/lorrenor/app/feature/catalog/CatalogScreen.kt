package co.lorrenor.app.feature.catalog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.LocalBarInsets
import co.lorrenor.app.designsystem.PosterCard
import co.lorrenor.app.ui.CatalogViewModel
import co.lorrenor.app.ui.ErrorRetry
import co.lorrenor.app.ui.LoadingBox
import co.lorrenor.app.ui.VMFactory

/**
 * Movie or series catalogue ([mode] is "movie" or "series"): a genre strip on top, then a
 * three-column poster grid that loads the next page as its end comes into view.
 */
@Composable
fun CatalogScreen(factory: VMFactory, mode: String, onMovie: (String) -> Unit) {
    // One view model per destination, so the movie and series tabs keep their own pages.
    val vm: CatalogViewModel = viewModel(factory = factory)
    LaunchedEffect(mode) { vm.start(mode) }
    val insets = LocalBarInsets.current
    val gridState = rememberLazyGridState()

    // Ask for the next page while the last six cards are on screen and no load runs (a page that
    // lands with its end on screen asks again once its load ends); loadMore ignores repeats.
    val nearEnd by remember {
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            val total = gridState.layoutInfo.totalItemsCount
            total > 0 && last >= total - 6
        }
    }
    LaunchedEffect(nearEnd, vm.items.size, vm.loading, vm.loadingMore) { if (nearEnd) vm.loadMore() }

    Column(Modifier.fillMaxSize().padding(top = insets.topBar)) {
        GenreStrip(vm)
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The spinner covers the grid only when there is nothing to show yet.
                vm.loading && vm.items.isEmpty() -> LoadingBox()
                // A failed or empty first page ends here; with filters on the way out is to drop
                // them, otherwise to fetch again.
                vm.items.isEmpty() -> if (vm.hasActiveFilters) {
                    ErrorRetry("با این فیلترها چیزی پیدا نشد.", onRetry = { vm.clearFilters() })
                } else {
                    ErrorRetry(if (mode == "series") "سریالی برای نمایش نیست." else "فیلمی برای نمایش نیست.", onRetry = { vm.reload() })
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    state = gridState,
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 8.dp, bottom = insets.bottomBar + 24.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(vm.items, key = { it.id }) { m ->
                        // The card takes the cell's width, so three fit on any screen.
                        BoxWithConstraints(contentAlignment = Alignment.TopCenter) {
                            PosterCard(m, width = maxWidth.value.toInt()) { onMovie(m.slug) }
                        }
                    }
                    // A small spinner under the grid while a reload runs over cards already shown.
                    if (vm.loading) item(span = { GridItemSpan(maxLineSpan) }) {
                        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}

/** "All" followed by the genres of this type; the selected one is filled. */
@Composable
private fun GenreStrip(vm: CatalogViewModel) {
    if (vm.genres.isEmpty()) return
    LazyRow(
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { GenreChip("همه", vm.selectedGenre == 0) { vm.setGenre(0) } }
        items(vm.genres, key = { it.id }) { g ->
            GenreChip(g.name, vm.selectedGenre == g.id) { vm.setGenre(g.id) }
        }
    }
}

@Composable
private fun GenreChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(999.dp)
    Text(
        label,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) FpTheme.accentFill else FpTheme.surface2)
            .border(1.dp, if (selected) FpTheme.accentBorder else FpTheme.hairline, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (selected) FpTheme.accentText else FpTheme.textSoft,
        fontSize = 12.5.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}
