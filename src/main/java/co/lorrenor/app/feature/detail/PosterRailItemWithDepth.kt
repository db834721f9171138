package co.lorrenor.app.feature.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.designsystem.PosterCard
import co.lorrenor.app.designsystem.RailHintState
import co.lorrenor.app.designsystem.railHintCard

private class PosterRailItemWithDepth(
    private val items: List<MovieCard>,
    private val hint: RailHintState,
    private val state: LazyListState,
    private val onMovie: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Wraps the rail index onto the list: with 5 items, i = 7 shows items[2]. An empty list
        // throws here, because modulo by zero fails on Int.
        val m = items[i % items.size]
        // Hint and depth take the unwrapped i, so effects track the rail position rather than the
        // repeated movie.
        Box(
            modifier = Modifier.railHintCard(hint, i).railDepth(state, i),
            contentAlignment = Alignment.TopStart,
        ) {
            PosterCard(m, onClick = { onMovie(m.slug) })
        }
    }
}
