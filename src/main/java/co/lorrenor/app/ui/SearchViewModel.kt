package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.MovieCard
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debounced search through the container's content repository.
 */
class SearchViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Updated on every keystroke, even when no search runs.
     */
    var query by mutableStateOf("")
        private set
    var results by mutableStateOf<List<MovieCard>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set

    private var searchJob: Job? = null

    /** The drawer's live suggestions: the debounced results of the current query. */
    val suggestions: List<MovieCard>
        get() = results

    /** True while a suggestion fetch is pending or running. */
    val suggesting: Boolean
        get() = loading

    /**
     * The trimmed query to open the full results for, or null while it is too short to search.
     */
    suspend fun submitSearch(): String? = query.trim().takeIf { it.length >= 3 }

    /** Clears the field, the results and any pending search. */
    fun resetSearch() = onQueryChange("")

    /** The slug to open for a picked suggestion; null when the card has none. */
    suspend fun openMovie(card: MovieCard): String? = card.slug.ifBlank { null }

    fun onQueryChange(value: String) {
        query = value
        // Cancelling the pending job means only the last query typed within 300 ms reaches the
        // repository, and an older search never overwrites newer results.
        searchJob?.cancel()
        val q = value.trim()
        // Queries shorter than three characters clear the results instead of searching.
        if (q.length < 3) {
            results = emptyList()
            // A cancelled job stops at its delay and never resets loading itself, so it is cleared
            // here.
            loading = false
            return
        }
        loading = true
        searchJob = viewModelScope.launch {
            delay(300) // debounce keystrokes
            when (val result = container.contentRepository.search(q)) {
                is ApiResult.Success -> results = result.data.items
                is ApiResult.Failure -> results = emptyList()
            }
            loading = false
        }
    }
}
