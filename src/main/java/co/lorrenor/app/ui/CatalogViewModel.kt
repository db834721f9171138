package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.Genre
import co.lorrenor.app.data.GenresData
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.data.MoviesData
import co.lorrenor.app.data.SnapshotStore

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Catalog browse for one content type (start(type)): genres filtered to the
// type, sort/genre/year/min-IMDb filters, paged results with infinite scroll
// and a cheap id dedup. The unfiltered first page is cached as a snapshot.
class CatalogViewModel(private val container: AppContainer) : ViewModel() {

    var type by mutableStateOf("movie")
        private set

    var genres by mutableStateOf<List<Genre>>(emptyList())
        private set

    // Filters: sort, genre, year, min IMDb.
    var selectedGenre by mutableStateOf(0)   // 0 = all genres
        private set
    var selectedSort by mutableStateOf("newest")
        private set
    var selectedYear by mutableStateOf(0)    // 0 = all years
        private set
    var imdbMin by mutableStateOf(0)         // 0 = any rating
        private set

    var items by mutableStateOf<List<MovieCard>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set

    private var page = 1
    private var hasMore = true
    var loadingMore by mutableStateOf(false)
        private set
    private var started = false
    // True while [items] came from the persisted snapshot; reload then
    // refreshes without showing the loading state.
    private var fromPhone = false
    // Incremented by every reload; only the latest one may settle the page-1 state.
    private var reloadGen = 0

    /** Load (or switch to) the given type; idempotent for the same type. */
    fun start(t: String) {
        // Repeated calls for the current type do nothing; a different type restarts loading.
        if (started && type == t) return
        started = true
        type = t
        val store = container.snapshots
        viewModelScope.launch {
            // Paint persisted genres + the unfiltered first page now, then
            // refresh from the network.
            store.read("genres", GenresData.serializer())?.let { cached ->
                if (genres.isEmpty()) genres = cached.genres.filter { it.type == "both" || it.type == t }
            }
            // Snapshots hold only the unfiltered first page, so one is never painted under active
            // filters.
            if (items.isEmpty() && !hasActiveFilters) {
                store.read(SnapshotStore.catalog(t), MoviesData.serializer())?.let { cached ->
                    items = cached.items
                    // An empty snapshot doesn't count as cached, so the reload still shows the
                    // loading state.
                    fromPhone = cached.items.isNotEmpty()
                }
            }
            // A child coroutine, so the genres fetch doesn't delay the first-page reload.
            launch {
                val e = store.epoch
                val g = container.contentRepository.genres()
                if (g is ApiResult.Success) {
                    genres = g.data.genres.filter { it.type == "both" || it.type == t }
                    store.write("genres", GenresData.serializer(), g.data, e)
                }
            }
            reload()
        }
    }

    // ---- filters -------------------------------------------------------------

    fun setSort(sort: String) {
        if (selectedSort == sort) return
        selectedSort = sort
        reload()
    }

    fun setGenre(id: Int) {
        if (selectedGenre == id) return
        selectedGenre = id
        reload()
    }

    /** 0 = all years; the year param is then omitted. */
    fun setYear(year: Int) {
        if (selectedYear == year) return
        selectedYear = year
        reload()
    }

    fun setMinImdb(v: Int) {
        if (imdbMin == v) return
        imdbMin = v
        reload()
    }

    /** Commit the whole sheet at once (a single reload, not four). */
    fun applyFilters(sort: String, genreId: Int, year: Int, imdbMin: Int) {
        // Computed before the assignments below, which would otherwise make every value look
        // unchanged.
        val changed = sort != selectedSort || genreId != selectedGenre ||
            year != selectedYear || imdbMin != this.imdbMin
        selectedSort = sort
        selectedGenre = genreId
        selectedYear = year
        this.imdbMin = imdbMin
        if (changed) reload()
    }

    fun clearFilters() {
        if (!hasActiveFilters) return
        selectedSort = "newest"
        selectedGenre = 0
        selectedYear = 0
        imdbMin = 0
        reload()
    }

    /** True when any filter differs from the default; snapshots only cover
     * the unfiltered first page. */
    val hasActiveFilters: Boolean
        get() = selectedSort != "newest" || selectedGenre > 0 || selectedYear > 0 || imdbMin > 0

    /** Fetch the next page and append the cards not already loaded. */
    fun loadMore() {
        // Prevents overlapping page fetches and paging while page 1 is being reloaded.
        if (loading || loadingMore || !hasMore) return
        loadingMore = true
        viewModelScope.launch {
            val q = query(page + 1)
            when (val m = container.contentRepository.movies(q)) {
                is ApiResult.Success -> if (q == query(page + 1)) {
                    page += 1
                    // A full page (24 cards) means another page may exist; anything shorter ends
                    // paging.
                    hasMore = m.data.items.size >= PER_PAGE
                    // Pages can shift between requests, so cards already shown are skipped by id
                    // rather than duplicated.
                    val known = items.mapTo(HashSet()) { it.id }
                    items = items + m.data.items.filter { it.id !in known }
                }
                is ApiResult.Failure -> hasMore = false
            }
            loadingMore = false
        }
    }

    /** Re-fetches page 1. Silent over a persisted page. */
    fun reload(): Job = viewModelScope.launch {
        val gen = ++reloadGen
        val cacheable = !hasActiveFilters
        // Over a cached first page the refresh runs without the loading state.
        val silent = cacheable && fromPhone && items.isNotEmpty()
        loading = !silent
        page = 1
        hasMore = true
        val q = query(1)
        // The epoch is read before the request and passed to the write, tying the snapshot to the
        // store state when the fetch began.
        val epoch = container.snapshots.epoch
        when (val r = container.contentRepository.movies(q)) {
            is ApiResult.Success -> if (q == query(1)) {
                hasMore = r.data.items.size >= PER_PAGE
                items = r.data.items
                fromPhone = false
                if (cacheable) container.snapshots.write(
                    SnapshotStore.catalog(type), MoviesData.serializer(), r.data, epoch,
                )
            }
            is ApiResult.Failure -> if (!silent && gen == reloadGen) items = emptyList()
        }
        if (gen == reloadGen) loading = false
    }

    private fun query(p: Int): Map<String, String> = buildMap {
        put("type", type)
        put("per_page", PER_PAGE.toString())
        put("page", p.toString())
        put("sort", selectedSort)
        // Zero filters are omitted from the query instead of being sent as 0.
        if (selectedGenre > 0) put("genre_id", selectedGenre.toString())
        if (selectedYear > 0) put("year", selectedYear.toString())
        if (imdbMin > 0) put("imdb_min", imdbMin.toString())
    }

    companion object {
        private const val PER_PAGE = 24
        /**
         * Matches query(1) with every filter at its default.
         */
        fun firstPageQuery(type: String): Map<String, String> = mapOf(
            "type" to type,
            "per_page" to PER_PAGE.toString(),
            "page" to "1",
            "sort" to "newest",
        )
    }
}
