// Part of the stand-in for the LorreNor backend, which can't be had here: the home feed, the movie
// and series catalogue, genres, search, continue-watching and the wishlist, computed from the
// seeded titles in StubState and the per-user lists below.
package co.lorrenor.stub

import java.time.Instant
import java.util.WeakHashMap

/** One resume point: [user] stopped [title] (an episode of it when [episode] is set) at [position] seconds. */
class Watch(val user: User, val title: Title, val episode: TitleEpisode?, var position: Int, var duration: Int, var at: Instant = now())

/** The catalogue's per-user state: wishlists (user id → title ids) and resume points. */
class CatalogState {
    /** Test hook: the home feed answers 503 while this is set. */
    @Volatile var homeDown = false
    val wishlist = mutableMapOf<Int, MutableSet<Int>>()
    val watches = mutableListOf<Watch>()

    fun inWishlist(u: User?, t: Title) = u != null && wishlist[u.id]?.contains(t.id) == true

    /** Records (or moves) [u]'s resume point on [t]; a test or the playback routes call it. */
    fun watched(u: User, t: Title, position: Int, episode: TitleEpisode? = null) {
        val duration = (episode?.minutes ?: t.minutes) * 60
        val w = watches.firstOrNull { it.user == u && it.title == t }
            ?: Watch(u, t, episode, 0, duration).also { watches += it }
        w.position = position
        w.duration = duration
        w.at = now()
    }
}

private val catalogStates = WeakHashMap<StubState, CatalogState>()

/** This state's catalogue part, made on first use. */
val StubState.catalog: CatalogState
    get() = synchronized(catalogStates) { catalogStates.getOrPut(this) { CatalogState() } }

fun StubState.title(id: Int?): Title? = titles.firstOrNull { it.id == id }

/** MovieCard of [t] as [viewer] sees it. */
fun StubState.card(t: Title, viewer: User?) = mapOf(
    "id" to t.id, "slug" to t.slug, "type" to if (t.isSeries) "series" else "movie", "is_series" to t.isSeries,
    "title" to t.titleFa, "title_fa" to t.titleFa, "title_en" to t.titleEn,
    "year" to t.year, "imdb_rating" to t.imdb, "duration_minutes" to t.minutes,
    "description_short" to t.plot, "poster_url" to url(t.poster), "backdrop_url" to url(t.backdrop),
    "in_wishlist" to catalog.inWishlist(viewer, t), "stream_is_ready" to true, "is_current" to false,
    "update_label" to "",
)

/** Genre rows with the type the catalogue filters on: "movie", "series" or "both". */
fun StubState.genreRows() = genres.map { g ->
    val used = titles.filter { g in it.genres }
    val type = when {
        used.any { it.isSeries } && used.any { !it.isSeries } -> "both"
        used.any { it.isSeries } -> "series"
        else -> "movie"
    }
    mapOf("id" to g.id, "name" to g.name, "slug" to g.slug, "type" to type)
}

/** Newest first: by year, then the later-added title. */
private fun StubState.newest() = titles.sortedWith(compareByDescending<Title> { it.year }.thenByDescending { it.id })

private fun faNum(n: Int) = n.toString().map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")

fun Routes.catalog() {
    get("api/v1/home") {
        if (state.catalog.homeDown) halt(503, "SERVICE_UNAVAILABLE", "سرویس موقتاً در دسترس نیست.")
        val viewer = userOrNull()
        val all = state.newest()
        // The first rail feeds the app's spotlight; then one rail per kind and per genre in use.
        val rails = buildList {
            add(Triple("new", "تازه‌ها", all))
            add(Triple("movies", "فیلم‌ها", all.filter { !it.isSeries }))
            add(Triple("series", "سریال‌ها", all.filter { it.isSeries }))
            state.genres.forEach { g -> add(Triple("genre-${g.slug}", g.name, all.filter { g in it.genres })) }
        }.filter { it.third.isNotEmpty() }
        ok(mapOf(
            "rails" to rails.map { (key, title, items) ->
                mapOf("key" to key, "type" to "movie_row", "title" to title, "items" to items.map { state.card(it, viewer) })
            },
            "genres" to state.genreRows(),
        ))
    }

    get("api/v1/genres") { ok(mapOf("genres" to state.genreRows())) }

    /** Query: type (movie|series), genre_id, year, imdb_min, sort (newest), page, per_page. */
    get("api/v1/movies") {
        val viewer = userOrNull()
        val type = str("type")
        val perPage = (int("per_page") ?: 24).coerceIn(1, 100)
        val page = (int("page") ?: 1).coerceAtLeast(1)
        val found = state.newest().filter { t ->
            (type == null || (type == "series") == t.isSeries) &&
                (int("genre_id")?.let { id -> t.genres.any { it.id == id } } ?: true) &&
                (int("year")?.let { t.year == it } ?: true) &&
                (int("imdb_min")?.let { t.imdb >= it } ?: true)
        }
        val pages = maxOf(1, (found.size + perPage - 1) / perPage)
        ok(
            mapOf("items" to found.drop((page - 1) * perPage).take(perPage).map { state.card(it, viewer) }),
            meta = mapOf(
                "server_time" to stamp(now()),
                "pagination" to mapOf("page" to page, "per_page" to perPage, "total" to found.size, "total_pages" to pages, "has_more" to (page < pages)),
            ),
        )
    }

    /** Titles whose Persian or English name (or slug) holds q, case-insensitive. */
    get("api/v1/search") {
        val q = str("q")?.trim().orEmpty()
        if (q.length < 2) halt(422, "VALIDATION_ERROR", "حداقل دو حرف بنویسید.", mapOf("q" to listOf("min:2")))
        val viewer = userOrNull()
        val hits = state.newest().filter { t -> listOf(t.titleFa, t.titleEn, t.slug).any { it.contains(q, ignoreCase = true) } }
        ok(mapOf("items" to hits.map { state.card(it, viewer) }, "query" to q))
    }

    get("api/v1/continue-watching") {
        val u = user()
        val items = state.catalog.watches.filter { it.user == u && it.position < it.duration }.sortedByDescending { it.at }
        ok(mapOf("items" to items.map { w ->
            val left = (w.duration - w.position) / 60
            mapOf(
                "stream_asset_id" to (w.episode?.id ?: w.title.id), "movie_id" to w.title.id, "slug" to w.title.slug,
                "title" to w.title.titleFa,
                "subtitle" to (w.episode?.let { e -> "قسمت ${faNum(e.number)}: ${e.title}" } ?: w.title.titleEn),
                "poster_url" to state.url(w.title.poster),
                "type_label" to if (w.title.isSeries) "سریال" else "فیلم",
                "progress_percent" to w.position * 100.0 / w.duration,
                "last_position_seconds" to w.position, "duration_seconds" to w.duration,
                "remaining_label" to "${faNum(left)} دقیقه مانده",
            )
        }))
    }

    get("api/v1/wishlist") {
        val u = user()
        val ids = state.catalog.wishlist[u.id].orEmpty()
        ok(mapOf("items" to state.newest().filter { it.id in ids }.map { state.card(it, u) }))
    }

    /** Body movie_id: adds the title to the caller's wishlist, or removes it when it is there. */
    post("api/v1/wishlist/toggle") {
        val u = user()
        val t = state.title(need("movie_id").toIntOrNull())
            ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")
        val list = state.catalog.wishlist.getOrPut(u.id) { mutableSetOf() }
        val added = list.add(t.id)
        if (!added) list.remove(t.id)
        ok(mapOf("movie_id" to t.id, "in_wishlist" to added, "wishlist_count" to state.catalog.wishlist.values.count { t.id in it }))
    }
}
