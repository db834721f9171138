// Part of the stand-in for the LorreNor backend, which can't be had here: the title detail area —
// a title (or a series with its seasons) with cast and crew, collection and related rails; ratings,
// private notes, comments and their reactions, curated lists and their likes, recommendations to
// friends, the wishlist, the new-episode bell and episode requests, and a person's works.
package co.lorrenor.stub

import java.time.Instant
import java.util.WeakHashMap

/** An actor or director the stand-in credits on its titles. */
class Person(val id: Int, val name: String)

/** [person] in [titleId]; [kind] is "actor" or "director", [role] the character played. */
class Credit(val person: Person, val titleId: Int, val kind: String, val role: String = "")

class Collection(val id: Int, val title: String, val slug: String, val titleIds: List<Int>)

/** A comment on a title; a new one waits for approval before anyone reads it. */
class Comment(
    val id: Int, val titleId: Int, val user: User, val parentId: Int?, val body: String,
    val spoiler: Boolean, val at: Instant = now(), var approved: Boolean = false,
) {
    /** user id → "like" or "dislike". */
    val reactions = mutableMapOf<Int, String>()
}

/** A user's curated list of titles. */
class TitleList(val id: Int, val owner: User, var title: String, var description: String = "", var visibility: String = "public") {
    val items = mutableListOf<Int>()
    val likes = mutableSetOf<Int>()
}

class Recommendation(val from: User, val to: User, val titleId: Int, val message: String, val at: Instant = now())

/** The detail area's part of the state; reach it through `state.detail`. */
class DetailState(private val s: StubState) {
    val people = mutableListOf<Person>()
    val credits = mutableListOf<Credit>()
    val collections = mutableListOf<Collection>()
    /** (user id, title id) → stars 1..5. */
    val ratings = mutableMapOf<Pair<Int, Int>, Int>()
    /** (user id, title id) → the private note. */
    val notes = mutableMapOf<Pair<Int, Int>, String>()
    val comments = mutableListOf<Comment>()
    val lists = mutableListOf<TitleList>()
    val recommendations = mutableListOf<Recommendation>()
    val bells = mutableSetOf<Pair<Int, Int>>()
    val episodeRequests = mutableSetOf<Pair<Int, Int>>()
    /** follower id → ids of the users they follow. */
    val follows = mutableMapOf<Int, MutableSet<Int>>()
    /** Test hook: this many `people/works` calls answer 500 before they work again. */
    var failWorks = 0

    init { seed() }

    fun title(id: Int?) = s.titles.firstOrNull { it.id == id }

    fun worksOf(p: Person) = credits.filter { it.person == p }.map { it.titleId }.distinct()

    fun friendsOf(u: User): List<User> {
        val ids = (follows[u.id].orEmpty() + follows.filterValues { u.id in it }.keys) - u.id
        return s.users.filter { it.id in ids }
    }

    private fun seed() {
        fun t(slug: String) = s.titles.first { it.slug == slug }.id
        fun person(name: String) = Person(s.nextId(), name).also { people += it }
        val parsa = person("پارسا کریمی")
        val leila = person("لیلا احمدی")
        val omid = person("امید رحیمی")
        val kaveh = person("کاوه صادقی")
        val nazanin = person("نازنین مرادی")
        credits += Credit(parsa, t("along-the-night"), "actor", "راننده")
        credits += Credit(parsa, t("city-of-shadows"), "actor", "کارآگاه")
        credits += Credit(parsa, t("red-planet-run"), "actor", "فرمانده")
        credits += Credit(leila, t("house-in-the-fog"), "actor", "مادر")
        credits += Credit(leila, t("city-of-shadows"), "actor", "خبرنگار")
        credits += Credit(omid, t("laughter-bazaar"), "actor", "برادر بزرگ")
        credits += Credit(omid, t("along-the-night"), "actor", "مسافر")
        credits += Credit(kaveh, t("along-the-night"), "director")
        credits += Credit(kaveh, t("city-of-shadows"), "director")
        credits += Credit(nazanin, t("house-in-the-fog"), "director")
        credits += Credit(nazanin, t("laughter-bazaar"), "director")
        credits += Credit(nazanin, t("red-planet-run"), "director")
        collections += Collection(s.nextId(), "شب‌های شهر", "city-nights", listOf(t("along-the-night"), t("city-of-shadows")))

        val sara = s.user("sara"); val reza = s.user("reza"); val mina = s.user("mina")
        follows.getOrPut(reza.id) { mutableSetOf() } += sara.id
        follows.getOrPut(mina.id) { mutableSetOf() } += sara.id
        follows.getOrPut(sara.id) { mutableSetOf() } += reza.id
        ratings[reza.id to t("along-the-night")] = 4
        ratings[mina.id to t("along-the-night")] = 5
        val c = Comment(s.nextId(), t("along-the-night"), reza, null, "پایانش را اصلاً حدس نمی‌زدم.", false, approved = true)
        comments += c
        comments += Comment(s.nextId(), t("along-the-night"), mina, c.id, "موافقم، بازی‌ها عالی بود.", false, approved = true)
        comments += Comment(s.nextId(), t("city-of-shadows"), mina, null, "فصل دوم از اولی بهتر است.", true, approved = true)
        lists += TitleList(s.nextId(), reza, "جنایی‌های شبانه").apply {
            items += t("along-the-night"); items += t("city-of-shadows"); likes += mina.id
        }
        lists += TitleList(s.nextId(), sara, "برای آخر هفته").apply { items += t("laughter-bazaar") }
        lists += TitleList(s.nextId(), mina, "فقط برای خودم", visibility = "private").apply { items += t("along-the-night") }
    }
}

private val detailStates = WeakHashMap<StubState, DetailState>()

val StubState.detail: DetailState get() = synchronized(detailStates) { detailStates.getOrPut(this) { DetailState(this) } }

private fun Call.titleOf(id: Int?): Title = state.detail.title(id) ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")

private fun Call.card(t: Title, viewer: User?, currentId: Int = 0) = mapOf(
    "id" to t.id, "slug" to t.slug, "type" to if (t.isSeries) "series" else "movie", "is_series" to t.isSeries,
    "title" to t.titleFa, "title_fa" to t.titleFa, "title_en" to t.titleEn, "year" to t.year,
    "imdb_rating" to t.imdb, "duration_minutes" to t.minutes, "description_short" to t.plot.take(80),
    "poster_url" to state.url(t.poster), "backdrop_url" to state.url(t.backdrop),
    "in_wishlist" to state.catalog.inWishlist(viewer, t),
    "stream_is_ready" to true, "is_current" to (t.id == currentId),
)

private fun Call.personRef(c: Credit) = mapOf(
    "id" to c.person.id, "name" to c.person.name, "image_url" to "", "role" to c.role,
    "works" to state.detail.worksOf(c.person).size,
)

private fun ratingOf(d: DetailState, titleId: Int): Pair<Double?, Int> {
    val r = d.ratings.filterKeys { it.second == titleId }.values
    return (if (r.isEmpty()) null else Math.round(r.average() * 10) / 10.0) to r.size
}

private fun Call.commentJs(c: Comment, viewer: User?) = mapOf(
    "id" to c.id, "parent_id" to c.parentId, "body" to c.body, "is_spoiler" to c.spoiler,
    "created_at" to stamp(c.at),
    "likes" to c.reactions.values.count { it == "like" }, "dislikes" to c.reactions.values.count { it == "dislike" },
    "my_reaction" to (viewer?.let { c.reactions[it.id] } ?: ""),
    "user" to mapOf("id" to c.user.id, "username" to c.user.username, "display_name" to c.user.nickname, "avatar_url" to ""),
)

private fun Call.listCard(l: TitleList, viewer: User?) = mapOf(
    "id" to l.id, "title" to l.title, "description" to l.description, "visibility" to l.visibility,
    "item_count" to l.items.size, "like_count" to l.likes.size, "is_liked" to (viewer != null && viewer.id in l.likes),
    "cover_urls" to l.items.take(3).mapNotNull { state.detail.title(it) }.map { state.url(it.poster) },
)

/** A list [viewer] may see: public, or their own. */
private fun Call.visibleList(id: Int?, viewer: User?): TitleList =
    state.detail.lists.firstOrNull { it.id == id && (it.visibility != "private" || it.owner == viewer) }
        ?: halt(404, "NOT_FOUND", "لیست پیدا نشد.")

fun Routes.detail() {
    get("api/v1/movies/{slug}") {
        val me = userOrNull()
        val d = state.detail
        val t = state.titles.firstOrNull { it.slug == need("slug") } ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")
        val (average, count) = ratingOf(d, t.id)
        val col = d.collections.firstOrNull { t.id in it.titleIds }
        val others = state.titles.filter { it != t }
        val related = others.filter { o -> o.genres.any { it in t.genres } }
        val mine = me?.let { it.id to t.id }
        ok(mapOf("movie" to mapOf(
            "id" to t.id, "slug" to t.slug, "type" to if (t.isSeries) "series" else "movie", "is_series" to t.isSeries,
            "title" to t.titleFa, "title_fa" to t.titleFa, "title_en" to t.titleEn, "year" to t.year,
            "imdb_rating" to t.imdb, "imdb_votes" to 1200 + t.id * 37, "duration_minutes" to t.minutes,
            "description" to t.plot, "country" to "ایران", "original_language" to "فارسی",
            "director" to d.credits.filter { it.titleId == t.id && it.kind == "director" }.joinToString("، ") { it.person.name },
            "age_rating" to "+۱۳", "view_count" to 300 + t.id,
            "wishlist_count" to state.catalog.wishlist.values.count { t.id in it }, "in_wishlist" to state.catalog.inWishlist(me, t),
            "poster_url" to state.url(t.poster), "backdrop_url" to state.url(t.backdrop), "banner_url" to "",
            "genres" to t.genres.map { mapOf("id" to it.id, "name" to it.name, "slug" to it.slug) },
            "rating" to mapOf("average" to average, "count" to count),
            "user_rating" to (mine?.let { d.ratings[it] } ?: 0),
            "collection" to col?.let { c ->
                mapOf("id" to c.id, "title" to c.title, "slug" to c.slug,
                    "movies" to c.titleIds.mapNotNull { d.title(it) }.map { card(it, me, t.id) })
            },
            "seasons" to t.seasons.map { s ->
                mapOf("id" to s.id, "season_number" to s.number, "title" to s.title,
                    "episodes" to s.episodes.map { e -> mapOf("id" to e.id, "episode_number" to e.number, "title" to e.title, "duration_minutes" to e.minutes) })
            },
            "related" to related.map { card(it, me) },
            "suggested" to (others - related.toSet()).map { card(it, me) },
            "episode_bell" to mapOf("available" to t.isSeries, "following" to (mine != null && mine in d.bells)),
            "dubbed_versions" to emptyList<String>(),
            "release_status" to if (t.isSeries) "در حال پخش" else "", "release_status_key" to if (t.isSeries) "ongoing" else "",
            "episode_request" to mapOf(
                "available" to t.isSeries, "requested" to (mine != null && mine in d.episodeRequests),
                "count" to d.episodeRequests.count { it.second == t.id },
            ),
            "cast" to d.credits.filter { it.titleId == t.id && it.kind == "actor" }.map { personRef(it) },
            "directors" to d.credits.filter { it.titleId == t.id && it.kind == "director" }.map { personRef(it) },
        )))
    }

    get("api/v1/people/works") {
        val d = state.detail
        if (d.failWorks > 0) { d.failWorks--; halt(500, "SERVER_ERROR", "آثار این شخص بارگذاری نشد.") }
        val kind = need("kind")
        val p = d.people.firstOrNull { it.id == int("id") } ?: halt(404, "NOT_FOUND", "شخص پیدا نشد.")
        val ids = d.worksOf(p)
        val me = userOrNull()
        ok(mapOf(
            "kind" to kind,
            "person" to mapOf("id" to p.id, "name" to p.name, "image_url" to "", "role" to "", "works" to ids.size),
            "items" to ids.mapNotNull { d.title(it) }.map { card(it, me, int("current") ?: 0) },
        ))
    }

    get("api/v1/movies/comments") {
        val me = userOrNull()
        val t = titleOf(int("movie_id"))
        val shown = state.detail.comments.filter { it.titleId == t.id && it.approved }
        // Each top-level comment, newest first, followed by its replies in the order they came.
        val ordered = shown.filter { it.parentId == null }.sortedByDescending { it.id }
            .flatMap { top -> listOf(top) + shown.filter { it.parentId == top.id } }
        ok(mapOf("comments" to ordered.map { commentJs(it, me) }))
    }

    post("api/v1/movies/comments") {
        val me = user()
        val t = titleOf(int("movie_id"))
        val body = need("body").trim()
        if (body.length < 2) halt(422, "VALIDATION_ERROR", "متن نظر کوتاه است.", mapOf("body" to listOf("min")))
        val parent = int("parent_id")?.takeIf { it > 0 }
        if (parent != null && state.detail.comments.none { it.id == parent && it.titleId == t.id }) {
            halt(422, "VALIDATION_ERROR", "نظری که به آن پاسخ می‌دهید پیدا نشد.", mapOf("parent_id" to listOf("exists")))
        }
        state.detail.comments += Comment(state.nextId(), t.id, me, parent, body, str("is_spoiler") == "1" || bool("is_spoiler") == true)
        ok(mapOf("status" to "pending"), message = "نظر شما ثبت شد و پس از تایید نمایش داده می‌شود.")
    }

    post("api/v1/comments/reaction") {
        val me = user()
        val reaction = need("reaction")
        if (reaction != "like" && reaction != "dislike") halt(422, "VALIDATION_ERROR", "واکنش نامعتبر است.", mapOf("reaction" to listOf("in")))
        val c = state.detail.comments.firstOrNull { it.id == int("comment_id") && it.approved } ?: halt(404, "NOT_FOUND", "نظر پیدا نشد.")
        // The same reaction again takes it back.
        if (c.reactions[me.id] == reaction) c.reactions.remove(me.id) else c.reactions[me.id] = reaction
        ok(mapOf(
            "comment_id" to c.id, "my_reaction" to (c.reactions[me.id] ?: ""),
            "likes" to c.reactions.values.count { it == "like" }, "dislikes" to c.reactions.values.count { it == "dislike" },
        ))
    }

    post("api/v1/movies/rate") {
        val me = user()
        val t = titleOf(int("movie_id"))
        val stars = int("rating")?.takeIf { it in 1..5 } ?: halt(422, "VALIDATION_ERROR", "امتیاز باید بین ۱ تا ۵ باشد.", mapOf("rating" to listOf("between")))
        state.detail.ratings[me.id to t.id] = stars
        val (average, count) = ratingOf(state.detail, t.id)
        ok(mapOf("movie_id" to t.id, "user_rating" to stars, "average" to (average ?: 0.0), "count" to count))
    }

    get("api/v1/movies/note") {
        val me = user()
        val t = titleOf(int("movie_id"))
        val note = state.detail.notes[me.id to t.id].orEmpty()
        ok(mapOf("note" to note, "max" to 320, "length" to note.length))
    }

    post("api/v1/movies/note") {
        val me = user()
        val t = titleOf(int("movie_id"))
        val note = (body.str("note") ?: "").trim()
        if (note.length > 320) halt(422, "VALIDATION_ERROR", "یادداشت حداکثر ۳۲۰ نویسه است.", mapOf("note" to listOf("max")))
        if (note.isEmpty()) state.detail.notes.remove(me.id to t.id) else state.detail.notes[me.id to t.id] = note
        ok(mapOf("note" to note, "max" to 320, "length" to note.length))
    }

    get("api/v1/movies/user-lists") {
        val me = userOrNull()
        val t = titleOf(int("movie_id"))
        val lists = state.detail.lists.filter { t.id in it.items && (it.visibility != "private" || it.owner == me) }
        ok(mapOf("lists" to lists.map { l ->
            mapOf(
                "id" to l.id, "title" to l.title, "items_count" to l.items.size, "likes" to l.likes.size, "saves" to 0,
                "viewer_liked" to (me != null && me.id in l.likes), "viewer_saved" to false,
                "covers" to l.items.take(3).mapNotNull { state.detail.title(it) }.map { state.url(it.poster) },
                "owner" to mapOf("id" to l.owner.id, "username" to l.owner.username, "display_name" to l.owner.nickname, "avatar_url" to ""),
            )
        }))
    }

    get("api/v1/lists") {
        val me = userOrNull()
        val owner = int("user_id")?.let { id -> state.users.firstOrNull { it.id == id } ?: halt(404, "NOT_FOUND", "کاربر پیدا نشد.") }
            ?: me ?: halt(401, "UNAUTHENTICATED", "ابتدا وارد حساب شوید.")
        val lists = state.detail.lists.filter { it.owner == owner && (it.visibility != "private" || owner == me) }
        ok(mapOf("items" to lists.map { listCard(it, me) }))
    }

    post("api/v1/lists") {
        val me = user()
        val title = need("title").trim()
        val l = TitleList(state.nextId(), me, title, str("description").orEmpty(), str("visibility") ?: "public")
        state.detail.lists += l
        ok(mapOf("list" to listCard(l, me)), message = "لیست ساخته شد.")
    }

    get("api/v1/lists/{id}") {
        val me = userOrNull()
        val l = visibleList(int("id"), me)
        ok(mapOf("list" to listCard(l, me) - "cover_urls" + mapOf(
            "is_owner" to (l.owner == me),
            "items" to l.items.mapNotNull { state.detail.title(it) }.map { card(it, me) },
        )))
    }

    post("api/v1/lists/add-movie") {
        val me = user()
        val l = state.detail.lists.firstOrNull { it.id == (int("list_id") ?: int("id")) && it.owner == me }
            ?: halt(404, "NOT_FOUND", "لیست پیدا نشد.")
        val t = titleOf(int("movie_id"))
        if (t.id in l.items) halt(409, "ALREADY_IN_LIST", "این عنوان از قبل در «${l.title}» است.")
        l.items += t.id
        ok(mapOf("item_count" to l.items.size))
    }

    post("api/v1/lists/like") {
        val me = user()
        val l = visibleList(int("id"), me)
        val active = if (me.id in l.likes) { l.likes.remove(me.id); false } else { l.likes += me.id; true }
        ok(mapOf("active" to active, "like_count" to l.likes.size))
    }

    get("api/v1/recommend/friends") {
        val me = user()
        val q = str("q")?.trim()?.lowercase()
        val friends = state.detail.friendsOf(me)
            .filter { q == null || q in it.username.lowercase() || q in it.nickname.lowercase() }
        ok(mapOf("friends" to friends.map { mapOf("id" to it.id, "username" to it.username, "display_name" to it.nickname, "avatar_url" to "") }))
    }

    post("api/v1/recommend/send") {
        val me = user()
        val t = titleOf(int("movie_id"))
        val to = state.detail.friendsOf(me).firstOrNull { it.id == int("receiver_id") }
            ?: halt(422, "VALIDATION_ERROR", "فقط به دوستانت می‌توانی پیشنهاد بدهی.", mapOf("receiver_id" to listOf("friend")))
        state.detail.recommendations += Recommendation(me, to, t.id, str("message").orEmpty())
        ok()
    }

    post("api/v1/series/follow") {
        val me = user()
        val t = titleOf(int("movie_id"))
        if (!t.isSeries) halt(422, "NOT_SERIES", "این عنوان سریال نیست.")
        val key = me.id to t.id
        val following = if (key in state.detail.bells) { state.detail.bells.remove(key); false } else { state.detail.bells += key; true }
        ok(mapOf("movie_id" to t.id, "following" to following))
    }

    post("api/v1/series/episode-request") {
        val me = user()
        val t = titleOf(int("movie_id"))
        if (!t.isSeries) halt(422, "NOT_SERIES", "این عنوان سریال نیست.")
        state.detail.episodeRequests += me.id to t.id
        ok(mapOf(
            "movie_id" to t.id, "requested" to true,
            "count" to state.detail.episodeRequests.count { it.second == t.id },
            "following" to ((me.id to t.id) in state.detail.bells),
        ))
    }
}
