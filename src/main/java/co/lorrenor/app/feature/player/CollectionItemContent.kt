package co.lorrenor.app.feature.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import co.lorrenor.app.data.CollectionRef
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.feature.detail.CollectionPosterCard
import co.lorrenor.app.feature.detail.isCurrent

class CollectionItemContent(
    private val items: List<Any?>,
    private val col: CollectionRef?,
    private val movie: MovieDetail,
    private val onOpenMovie: (String) -> Unit,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every element of items must be a MovieCard; any other element makes this cast throw.
        val card = items[index] as MovieCard
        val current = isCurrent(col, card, movie.slug)
        CollectionPosterCard(
            card = card,
            isCurrent = current,
            watchingLabel = "در حال تماشا",
            modifier = Modifier.fillMaxWidth(),
            true,
            onClick = remember(current, card, onOpenMovie) {
                CollectionPanelOpenMovieAction(
                    current = current,
                    card = card,
                    onOpenMovie = onOpenMovie,
                )
            },
        )
    }
}
