/*
 * Renders a search page: a top bar holding a single-line query field bound to a SearchViewModel,
 * above a three-column lazy grid of poster cards built from that view model's results. Each edit
 * goes to vm.onQueryChange, and the field and grid read vm.query and vm.results back as they
 * recompose. Tapping a card passes its slug to onMovie, and the bar's back action calls onBack.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import co.lorrenor.app.designsystem.FpTopBar
import co.lorrenor.app.designsystem.PosterChips
import co.lorrenor.app.designsystem.WishlistHeart

/* ───────────────────── 3-col poster grid ─────────────────── */

@Composable
fun SearchScreen(factory: VMFactory, initialQuery: String, onMovie: (String) -> Unit, onBack: () -> Unit) {
    val vm: SearchViewModel = viewModel(factory = factory)
    // Keyed on initialQuery, so it reruns only when that value changes; it seeds the query only if
    // the incoming text is non-blank and the view model's query is still blank, so text already
    // held by the retained view model is not overwritten.
    LaunchedEffect(initialQuery) { if (initialQuery.isNotBlank() && vm.query.isBlank()) vm.onQueryChange(initialQuery) }
    Column(Modifier.fillMaxSize()) {
        FpTopBar(onBack = onBack) {
            OutlinedTextField(
                value = vm.query, onValueChange = { vm.onQueryChange(it) },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search") },
                singleLine = true,
            )
        }
        // Fixed(3) splits the width into three equal columns; the 24dp bottom padding keeps the
        // last row off the edge.
        LazyVerticalGrid(columns = GridCells.Fixed(3), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp)) {
            items(vm.results) { m ->
                Column(Modifier.padding(4.dp).clickable { onMovie(m.slug) }) {
                    // A 2:3 ratio makes each poster 1.5 times as tall as it is wide, e.g. 100dp
                    // wide gives 150dp tall; clipping before the background rounds both it and the
                    // children.
                    Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)) {
                        // Box draws children in order, so the chips and heart below sit on top of
                        // this cropped image.
                        AsyncImage(model = m.poster_url, contentDescription = m.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        PosterChips(m.year, m.imdb_rating, Modifier.align(Alignment.BottomCenter))
                        WishlistHeart(m.id, m.in_wishlist, Modifier.align(Alignment.TopEnd).padding(5.dp))
                    }
                    Spacer(Modifier.height(4.dp))
                    // Setting minLines and maxLines both to 2 gives every title the same height,
                    // so cards in a row stay aligned.
                    Text(m.title, style = MaterialTheme.typography.labelSmall, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
