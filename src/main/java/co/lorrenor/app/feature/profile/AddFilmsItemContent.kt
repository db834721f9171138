package co.lorrenor.app.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import co.lorrenor.app.data.MovieCard

// One result row: a film is shown as already listed, being added, or addable.
fun AddFilmsItemContent(
    items: List<MovieCard>, inList: Set<Int>, pending: Set<Int>,
    onAdd: (MovieCard) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val m = items[index]
    val state = when {
        // InList is tested before pending, so a film in both sets shows as already listed rather
        // than being added.
        m.id in inList -> RowState.InList
        m.id in pending -> RowState.Adding
        else -> RowState.Addable
    }
    val clickAdd = remember(onAdd, m) { { onAdd(m) } }
    ResultRow(movie = m, state = state, onAdd = clickAdd)
}
