package co.lorrenor.app.feature.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.designsystem.PosterCard
import co.lorrenor.app.designsystem.RailHintState
import co.lorrenor.app.designsystem.railHintCard

private class PosterRailItemContent(
    private val items: List<MovieCard>,
    private val hint: RailHintState,
    private val onMovie: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index is used unwrapped, so the rail's item count must equal items.size.
        val m = items[i]
        // railHintCard receives the row index, so hint styling follows position, not the movie.
        Box(modifier = Modifier.railHintCard(hint, i), contentAlignment = Alignment.TopStart) {
            PosterCard(m, onClick = { onMovie(m.slug) })
        }
    }
}
