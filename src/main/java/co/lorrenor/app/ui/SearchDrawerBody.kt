/*
 * Renders the search drawer's contents: a row with the search field and a close button, then one
 * of four states chosen from the constructor's query and the model's loading flag and results.
 * Typing goes to the model through onQueryChange, while picking a movie, submitting or closing
 * call back out through onMovie, onFullResults and dismiss.
 */
package co.lorrenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

// The drawer's content: search field + close button, then the results list.
internal class SearchDrawerBody(
    private val query: String,
    private val model: SearchViewModel,
    private val onMovie: (String) -> Unit,
    private val onFullResults: (String) -> Unit,
    private val focusRequester: FocusRequester,
    private val dismiss: () -> Unit
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarSpace()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field shows model.query, but onSearch reads the constructor's query; it
                // trims it and calls onFullResults only from three characters, so "  ab " (trimmed
                // to "ab") does nothing.
                SearchField(
                    query = model.query,
                    onQueryChange = model::onQueryChange,
                    onSearch = { query.trim().let { if (it.length >= 3) onFullResults(it) } },
                    onClear = { model.onQueryChange("") },
                    focusRequester = focusRequester,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(9.dp))
                CloseButton(dismiss)
            }
            when {
                // Checks the untrimmed length, so below three characters only the search row is
                // shown, whatever the model holds.
                query.length < 3 -> {}
                // The spinner appears only while nothing is listed yet; results already present
                // stay visible during a later load.
                model.loading && model.results.isEmpty() -> LoadingState()
                model.results.isEmpty() -> EmptyState()
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 14.dp, bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys rows by movie.id so each row keeps its state when the list changes;
                    // Compose's lazy list throws if two results share an id.
                    itemsIndexed(model.results, key = { _, movie -> movie.id }) { index, movie ->
                        SearchResultItem(model.results, onMovie, index, movie)
                    }
                    // Added once after the last result, so it appears only when at least one
                    // result exists.
                    item { FullResultsRow(query, onFullResults) }
                }
            }
        }
    }
}
