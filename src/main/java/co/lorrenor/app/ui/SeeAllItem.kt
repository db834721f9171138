package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Tail item of the results list: a small spacer followed by the
// "see all results" row, which opens the full results for the query.
internal class SeeAllItem(
    val onFullResults: (String) -> Unit,
    val query: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(2.dp))
        // Keyed on both the callback and query, so a changed query never reuses a lambda holding
        // the old one.
        val seeAll = remember(onFullResults, query) {
            { onFullResults(query) }
        }
        SeeAllRow(seeAll)
    }
}
