package co.lorrenor.app.feature.detail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics

import co.lorrenor.app.data.MovieCard

private class PersonFolderGridItem(
    private val items: List<MovieCard>,
    private val folder: PersonFolder,
    private val onClose: () -> Unit,
    private val onMovie: (String) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val item = items[i]
        // An item is current if it flags itself or its id equals folder.currentId. A currentId of
        // zero or below matches nothing.
        val isCurrent = item.is_current || (folder.currentId > 0 && item.id == folder.currentId)
        val open: () -> Unit = { onClose(); onMovie(item.slug) }
        // Only non-current items get the button role and click action in merged semantics. open
        // closes the folder before navigating.
        Box(Modifier.semantics(mergeDescendants = true) { if (!isCurrent) { role = Role.Button; onClick { open(); true } } }) {
            CollectionPosterCard(
                movie = item,
                selected = isCurrent,
                note = "همین عنوان",
                onClick = open,
            )
        }
    }
}
