package co.lorrenor.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.lorrenor.app.data.MovieCard

// Item content for each result: a search result row that opens the
// movie by its slug when clicked.
class IndexedItemContent(
    val items: List<MovieCard>,
    val onMovie: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val card = items[i]
        // Keyed on onMovie and card, so after the list changes the click opens the slug of the
        // card now at i.
        val open = remember(onMovie, card) {
            { onMovie(card.slug) }
        }
        SearchResultRow(card, i, open)
    }
}
