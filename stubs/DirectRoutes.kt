// Part of the stand-in for the LorreNor backend, which can't be had here: direct messages (threads,
// requests, messages, reactions, flags, read markers, typing), people search, blocking, the DM
// privacy setting, and the watch-together start from a chat.
package co.lorrenor.stub

import java.time.Instant
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

class DmMessage(val id: Int, val sender: User, var body: String?, val replyTo: DmMessage?, var tags: List<Title>, val at: Instant = now()) {
    var deleted = false
    var edited = false
    /** Users who deleted it for themselves. */
    val hiddenFor = mutableSetOf<Int>()
    /** user id → emoji. */
    val reactions = linkedMapOf<Int, String>()
}

class DmThread(val id: Int, val a: User, val b: User) {
    val messages = mutableListOf<DmMessage>()
    /** The receiver while the thread is a message request; null once accepted. */
    var requestTo: User? = null
    var declined = false
    /** Per-user flags, by user id. */
    val pinned = mutableSetOf<Int>()
    val muted = mutableSetOf<Int>()
    val archived = mutableSetOf<Int>()
    val unreadFlag = mutableSetOf<Int>()
    /** user id → the newest message id they have read. */
    val readUpTo = mutableMapOf<Int, Int>()
    /** user id → messages up to this id are gone for them (thread deleted for me). */
    val clearedUpTo = mutableMapOf<Int, Int>()
    val typingAt = mutableMapOf<Int, Instant>()

    fun has(u: User) = u == a || u == b
    fun peerOf(u: User) = if (u == a) b else a
    fun visibleTo(u: User) = messages.filter { u.id !in it.hiddenFor && it.id > (clearedUpTo[u.id] ?: 0) }
}

class DmReport(val reporter: User, val messageId: Int?, val userId: Int?, val reason: String, val description: String)

class WatchTogetherRoom(val code: String, val host: User, val guest: User, val title: Title, val assetId: Int, val episodeId: Int)

/** The direct area's part of the state; reach it through `state.direct`. */
class DirectState(private val s: StubState) {
    val threads = mutableListOf<DmThread>()
    /** blocker id → blocked ids. */
    val blocks = mutableMapOf<Int, MutableSet<Int>>()
    /** user id → "open" | "following" | "closed". */
    val dmPolicy = mutableMapOf<Int, String>()
    val reports = mutableListOf<DmReport>()
    val rooms = mutableListOf<WatchTogetherRoom>()

    /** Whether [a] follows [b], on the detail area's follow graph (sara ↔ reza, mina → sara). */
    fun follows(a: User, b: User) = b.id in s.detail.follows[a.id].orEmpty()
    fun blocked(a: User, b: User) = b.id in blocks[a.id].orEmpty() || a.id in blocks[b.id].orEmpty()
    fun between(a: User, b: User) = threads.firstOrNull { it.has(a) && it.has(b) }
    /** The requests waiting for [to]: not declined, and not from someone [to] has blocked. */
    fun requestsTo(to: User) = threads.filter { it.requestTo == to && !it.declined && it.peerOf(to).id !in blocks[to.id].orEmpty() }

    /** Test hook: [from] sends [body] to [to] as the app would (a request when [to] does not follow [from]). */
    fun send(from: User, to: User, body: String): DmMessage {
        val t = between(from, to) ?: DmThread(s.nextId(), from, to).also { threads += it }
        if (t.messages.isEmpty() && !follows(to, from)) t.requestTo = to
        return DmMessage(s.nextId(), from, body, null, emptyList()).also { t.messages += it; t.readUpTo[from.id] = it.id }
    }
}

private val directStates = WeakHashMap<StubState, DirectState>()

val StubState.direct: DirectState get() = synchronized(directStates) { directStates.getOrPut(this) { DirectState(this) } }

private fun StubState.online(u: User) = sessions.any { it.user == u && it.active && it.lastSeen > now().minusSeconds(120) }

private fun StubState.lastSeen(u: User) = sessions.filter { it.user == u }.maxOfOrNull { it.lastSeen }?.let(::stamp).orEmpty()

private fun StubState.peerDto(u: User) = mapOf(
    "id" to u.id, "username" to u.username, "display_name" to u.nickname, "avatar_url" to avatarUrl(u),
    "is_online" to online(u), "last_seen" to lastSeen(u),
)

fun StubState.userCard(u: User) = mapOf("id" to u.id, "username" to u.username, "display_name" to u.nickname, "avatar_url" to avatarUrl(u).orEmpty())

/** The privacy block of the caller's own profile (GET api/v1/profile). */
fun StubState.privacyDto(u: User) = mapOf(
    "profile_visibility" to if (u.private) "private" else "public", "show_online_status" to true, "online_visibility" to "everyone",
    "show_follow_lists" to true, "allow_reactions" to true, "dm_policy" to (direct.dmPolicy[u.id] ?: "open"),
    "two_factor_enabled" to u.twoFactor,
)

/** Applies the privacy fields of a POST api/v1/profile body. */
fun Call.applyPrivacy(u: User) {
    str("dm_policy")?.let {
        if (it !in setOf("open", "following", "closed")) halt(422, "VALIDATION_ERROR", "مقدار dm_policy معتبر نیست.", mapOf("dm_policy" to listOf("in:open,following,closed")))
        state.direct.dmPolicy[u.id] = it
    }
    str("profile_visibility")?.let { u.private = it == "private" }
}

private fun tagDto(s: StubState, t: Title) = mapOf(
    "media_id" to t.id, "media_type" to if (t.isSeries) "series" else "movie", "title" to t.titleFa, "year" to t.year.toString(),
    "rating" to t.imdb.toString(), "poster_url" to s.url(t.poster), "slug" to t.slug, "available" to true,
)

private fun StubState.messageDto(m: DmMessage, viewer: User) = mapOf(
    "id" to m.id, "sender_id" to m.sender.id, "is_mine" to (m.sender == viewer),
    "body" to if (m.deleted) null else m.body, "deleted" to m.deleted, "edited" to m.edited,
    "reply_to" to m.replyTo?.let { r -> mapOf("id" to r.id, "sender_name" to r.sender.nickname, "preview" to if (r.deleted) "پیام حذف‌شده" else r.body.orEmpty().take(80)) },
    "media_tags" to if (m.deleted) emptyList() else m.tags.map { tagDto(this, it) },
    "reactions" to reactionsDto(m, viewer),
    "created_at" to stamp(m.at),
)

private fun reactionsDto(m: DmMessage, viewer: User) = m.reactions.entries.groupBy { it.value }.map { (emoji, who) ->
    mapOf("emoji" to emoji, "count" to who.size, "mine" to who.any { it.key == viewer.id })
}

private fun preview(m: DmMessage) = when {
    m.deleted -> "پیام حذف شد"
    !m.body.isNullOrBlank() -> m.body!!.take(80)
    m.tags.isNotEmpty() -> "🎬 " + m.tags.first().titleFa
    else -> ""
}

private fun StubState.threadDto(t: DmThread, me: User): Map<String, Any?> {
    val seen = t.visibleTo(me)
    val last = seen.lastOrNull()
    val read = t.readUpTo[me.id] ?: 0
    return mapOf(
        "thread_id" to t.id, "last_message_at" to stamp(last?.at ?: now()), "user" to peerDto(t.peerOf(me)),
        "last_message" to last?.let { mapOf("id" to it.id, "body" to it.body.orEmpty(), "preview" to preview(it), "is_mine" to (it.sender == me), "created_at" to stamp(it.at)) },
        "last_message_read" to (last == null || last.sender == me || last.id <= read),
        "unread_count" to seen.count { it.sender != me && it.id > read },
        "is_pinned" to (me.id in t.pinned), "is_muted" to (me.id in t.muted), "is_archived" to (me.id in t.archived),
        "is_unread_flagged" to (me.id in t.unreadFlag),
    )
}

private fun Call.thread(me: User, id: Int? = int("thread_id")): DmThread =
    state.direct.threads.firstOrNull { it.id == id && it.has(me) } ?: halt(404, "THREAD_NOT_FOUND", "گفتگو پیدا نشد.")

private fun Call.message(me: User): Pair<DmThread, DmMessage> {
    val id = need("message_id").toIntOrNull()
    for (t in state.direct.threads) if (t.has(me)) t.visibleTo(me).firstOrNull { it.id == id }?.let { return t to it }
    halt(404, "MESSAGE_NOT_FOUND", "پیام پیدا نشد.")
}

private fun Call.other(): User = state.users.firstOrNull { it.id == need("user_id").toIntOrNull() } ?: halt(404, "USER_NOT_FOUND", "کاربر پیدا نشد.")

private fun typing(t: DmThread, u: User) = t.typingAt[u.id]?.let { it > now().minusSeconds(6) } ?: false

/** "pending" for the receiver of a request, "sent_request" for its sender, else "accepted". */
private fun stateFor(t: DmThread, me: User) = when (t.requestTo) {
    null -> "accepted"
    me -> "pending"
    else -> "sent_request"
}

fun Routes.direct() {
    get("api/v1/direct/summary") {
        val me = user()
        val mine = state.direct.threads.filter { it.has(me) && it.requestTo != me }
        ok(mapOf(
            "unread_count" to mine.sumOf { t -> t.visibleTo(me).count { it.sender != me && it.id > (t.readUpTo[me.id] ?: 0) } },
            "requests_count" to state.direct.requestsTo(me).size,
        ))
    }

    get("api/v1/direct/threads") {
        val me = user()
        val archived = int("archived") == 1
        val mine = state.direct.threads.filter { it.has(me) && it.requestTo != me && it.visibleTo(me).isNotEmpty() }
        val list = mine.filter { (me.id in it.archived) == archived }
            .sortedWith(compareByDescending<DmThread> { me.id in it.pinned }.thenByDescending { it.visibleTo(me).last().id })
        ok(mapOf("items" to list.map { state.threadDto(it, me) }, "archived_count" to mine.count { me.id in it.archived }))
    }

    get("api/v1/direct/requests") {
        val me = user()
        val list = state.direct.requestsTo(me).filter { it.visibleTo(me).isNotEmpty() }
            .sortedByDescending { it.messages.last().id }
        ok(mapOf("items" to list.map { state.threadDto(it, me) }, "archived_count" to 0))
    }

    get("api/v1/direct/messages") {
        val me = user()
        val t = if (int("thread_id") != null) thread(me) else state.direct.between(me, other())
        val peer = t?.peerOf(me) ?: other()
        val all = t?.visibleTo(me).orEmpty()
        val after = int("after_id"); val before = int("before_id")
        val page = when {
            after != null -> all.filter { it.id > after }
            before != null -> all.filter { it.id < before }.takeLast(PAGE)
            else -> all.takeLast(PAGE)
        }
        val hasMore = after == null && page.isNotEmpty() && all.first().id < page.first().id
        ok(mapOf(
            "items" to page.map { state.messageDto(it, me) }, "thread_id" to (t?.id ?: 0), "has_more" to hasMore,
            "user" to state.peerDto(peer), "state" to (t?.let { stateFor(it, me) } ?: "accepted"),
            "peer_read_up_to_id" to (t?.readUpTo?.get(peer.id) ?: 0), "peer_typing" to (t != null && typing(t, peer)),
            "thread_flags" to mapOf("is_archived" to (t != null && me.id in t.archived), "is_pinned" to (t != null && me.id in t.pinned), "is_muted" to (t != null && me.id in t.muted)),
        ))
    }

    get("api/v1/direct/delta") {
        val me = user()
        val t = thread(me)
        val peer = t.peerOf(me)
        val after = int("after_id") ?: 0
        val seen = t.visibleTo(me)
        ok(mapOf(
            "has_new" to seen.any { it.id > after }, "max_id" to (seen.lastOrNull()?.id ?: 0),
            "peer_read_up_to_id" to (t.readUpTo[peer.id] ?: 0), "peer_typing" to typing(t, peer),
            "state" to if (t.requestTo == me) "pending" else "accepted",
            "peer_state" to if (t.requestTo == peer) "pending" else "accepted",
            "peer_online" to state.online(peer), "peer_last_seen" to state.lastSeen(peer),
        ))
    }

    post("api/v1/direct/start") {
        val me = user()
        val peer = other()
        if (peer == me) halt(422, "VALIDATION_ERROR", "نمی‌شود به خودت پیام بدهی.", mapOf("user_id" to listOf("self")))
        val t = state.direct.between(me, peer) ?: DmThread(state.nextId(), me, peer).also { state.direct.threads += it }
        ok(mapOf("thread_id" to t.id, "user" to state.peerDto(peer)))
    }

    post("api/v1/direct/send") {
        val me = user()
        val d = state.direct
        val body = str("body")?.trim().orEmpty()
        val tagIds = (this.body["media_tags"] as? JsonArray).orEmpty().map { ((it as? JsonObject)?.get("media_id") as? JsonPrimitive)?.intOrNull }
        val tags = tagIds.map { id -> state.titles.firstOrNull { it.id == id } ?: halt(422, "VALIDATION_ERROR", "فیلم برچسب‌خورده پیدا نشد.", mapOf("media_tags" to listOf("exists"))) }
        if (body.isEmpty() && tags.isEmpty()) halt(422, "VALIDATION_ERROR", "پیام خالی است.", mapOf("body" to listOf("required")))
        if (body.length > 2000) halt(422, "VALIDATION_ERROR", "پیام بیش از اندازه بلند است.", mapOf("body" to listOf("max:2000")))
        val t = if (int("thread_id") != null) thread(me) else {
            val peer = other()
            if (peer == me) halt(422, "VALIDATION_ERROR", "نمی‌شود به خودت پیام بدهی.", mapOf("user_id" to listOf("self")))
            d.between(me, peer) ?: DmThread(state.nextId(), me, peer)
        }
        val peer = t.peerOf(me)
        if (d.blocked(me, peer)) halt(403, "USER_BLOCKED", "امکان پیام دادن به این کاربر نیست.")
        if (t.messages.isEmpty()) {
            when (d.dmPolicy[peer.id] ?: "open") {
                "closed" -> halt(403, "DM_NOT_ALLOWED", "این کاربر پیام تازه نمی‌پذیرد.")
                "following" -> if (!d.follows(peer, me)) halt(403, "DM_NOT_ALLOWED", "این کاربر فقط از کسانی که دنبال می‌کند پیام می‌پذیرد.")
            }
            if (!d.follows(peer, me)) t.requestTo = peer
        } else if (t.requestTo == peer) {
            halt(403, "REQUEST_PENDING", "تا درخواستت پذیرفته نشود پیام دیگری نمی‌رسد.")
        } else if (t.requestTo == me) {
            t.requestTo = null
        }
        val reply = int("reply_to_id")?.let { rid -> t.visibleTo(me).firstOrNull { it.id == rid } ?: halt(422, "VALIDATION_ERROR", "پیامی که به آن پاسخ می‌دهی پیدا نشد.", mapOf("reply_to_id" to listOf("exists"))) }
        val m = DmMessage(state.nextId(), me, body.ifEmpty { null }, reply, tags)
        if (t !in d.threads) d.threads += t
        t.messages += m
        t.readUpTo[me.id] = m.id
        t.typingAt.remove(me.id)
        t.unreadFlag.remove(me.id)
        ok(mapOf("thread_id" to t.id, "peer_state" to if (t.requestTo == peer) "pending" else "accepted", "message" to state.messageDto(m, me)))
    }

    post("api/v1/direct/message/edit") {
        val me = user()
        val (_, m) = message(me)
        if (m.sender != me || m.deleted) halt(403, "FORBIDDEN", "فقط پیام خودت را می‌توانی ویرایش کنی.")
        m.body = need("body").trim()
        m.edited = true
        ok(mapOf("message_id" to m.id))
    }

    post("api/v1/direct/message/delete") {
        val me = user()
        val (_, m) = message(me)
        when (str("scope") ?: "self") {
            "everyone" -> {
                if (m.sender != me) halt(403, "FORBIDDEN", "فقط پیام خودت را می‌توانی برای همه پاک کنی.")
                m.deleted = true; m.body = null; m.tags = emptyList(); m.reactions.clear()
            }
            else -> m.hiddenFor += me.id
        }
        ok(mapOf("message_id" to m.id))
    }

    post("api/v1/direct/message/react") {
        val me = user()
        val (_, m) = message(me)
        if (m.deleted) halt(422, "VALIDATION_ERROR", "به پیام حذف‌شده نمی‌شود واکنش داد.")
        val emoji = need("emoji")
        if (m.reactions[me.id] == emoji) m.reactions.remove(me.id) else m.reactions[me.id] = emoji
        ok(mapOf("message_id" to m.id, "reactions" to reactionsDto(m, me)))
    }

    post("api/v1/direct/message/report") {
        val me = user()
        val (_, m) = message(me)
        if (m.sender == me) halt(422, "VALIDATION_ERROR", "پیام خودت را نمی‌توانی گزارش کنی.")
        state.direct.reports += DmReport(me, m.id, m.sender.id, need("reason"), str("description").orEmpty())
        ok()
    }

    post("api/v1/direct/flags") {
        val me = user()
        val t = thread(me)
        fun flag(set: MutableSet<Int>, name: String) = bool(name)?.let { if (it) set += me.id else set -= me.id }
        flag(t.pinned, "pinned"); flag(t.muted, "muted"); flag(t.archived, "archived"); flag(t.unreadFlag, "unread")
        if (bool("unread") == true) t.readUpTo[me.id] = t.visibleTo(me).lastOrNull { it.sender != me }?.id?.minus(1) ?: (t.readUpTo[me.id] ?: 0)
        if (bool("unread") == false) t.readUpTo[me.id] = maxOf(t.readUpTo[me.id] ?: 0, t.visibleTo(me).lastOrNull()?.id ?: 0)
        ok(mapOf("thread_id" to t.id, "last_read_message_id" to (t.readUpTo[me.id] ?: 0)))
    }

    post("api/v1/direct/thread/delete") {
        val me = user()
        val t = thread(me)
        when (str("scope") ?: "self") {
            "everyone" -> state.direct.threads -= t
            else -> t.clearedUpTo[me.id] = t.messages.lastOrNull()?.id ?: 0
        }
        ok()
    }

    post("api/v1/direct/request/accept") {
        val me = user()
        val t = thread(me)
        if (t.requestTo != me) halt(422, "NOT_A_REQUEST", "این گفتگو درخواست نیست.")
        t.requestTo = null
        ok(mapOf("thread_id" to t.id, "last_read_message_id" to (t.readUpTo[me.id] ?: 0)))
    }

    post("api/v1/direct/request/decline") {
        val me = user()
        val t = thread(me)
        if (t.requestTo != me) halt(422, "NOT_A_REQUEST", "این گفتگو درخواست نیست.")
        t.declined = true
        t.clearedUpTo[me.id] = t.messages.lastOrNull()?.id ?: 0
        ok()
    }

    post("api/v1/direct/read") {
        val me = user()
        val t = thread(me)
        val newest = t.visibleTo(me).lastOrNull()?.id ?: 0
        val upTo = (int("up_to") ?: newest).coerceAtMost(newest)
        if (t.requestTo != me) t.readUpTo[me.id] = maxOf(t.readUpTo[me.id] ?: 0, upTo)
        t.unreadFlag -= me.id
        ok(mapOf("thread_id" to t.id, "last_read_message_id" to (t.readUpTo[me.id] ?: 0)))
    }

    post("api/v1/direct/typing") {
        val me = user()
        thread(me).typingAt[me.id] = now()
        ok()
    }

    get("api/v1/users/search") {
        val me = user()
        val q = need("q").trim().removePrefix("@")
        val found = state.users.filter { it != me && !state.direct.blocked(me, it) && (it.username.contains(q, true) || it.nickname.contains(q, true)) }
        ok(mapOf("items" to found.take(20).map { state.userCard(it) }))
    }

    /** Toggles the block on a user. */
    post("api/v1/users/block") {
        val me = user()
        val other = other()
        if (other == me) halt(422, "VALIDATION_ERROR", "نمی‌شود خودت را مسدود کنی.", mapOf("user_id" to listOf("self")))
        val mine = state.direct.blocks.getOrPut(me.id) { mutableSetOf() }
        val blocked = if (other.id in mine) { mine -= other.id; false } else { mine += other.id; true }
        ok(mapOf("user_id" to other.id, "blocked" to blocked))
    }

    get("api/v1/users/blocked") {
        val me = user()
        val ids = state.direct.blocks[me.id].orEmpty()
        ok(mapOf("items" to state.users.filter { it.id in ids }.map { state.userCard(it) }))
    }

    post("api/v1/users/report") {
        val me = user()
        val other = other()
        state.direct.reports += DmReport(me, null, other.id, need("reason"), listOfNotNull(str("description"), str("context")).joinToString(" · "))
        ok()
    }

    /** Titles ready to be watched together now: every stand-in title has a stream (a series: its first episode). */
    get("api/v1/watch-party/find-titles") {
        user()
        val q = need("q").trim()
        val found = state.titles.filter { it.titleFa.contains(q, true) || it.titleEn.contains(q, true) }
        ok(mapOf("items" to found.map { t ->
            val ep = t.seasons.firstOrNull()?.episodes?.firstOrNull()
            mapOf("movie_id" to t.id, "asset_id" to (ep?.id ?: t.id), "episode_id" to ep?.id, "title" to t.titleFa,
                "type" to if (t.isSeries) "series" else "movie", "year" to t.year, "poster_url" to state.url(t.poster))
        }))
    }

    /** A private room for the caller and one guest; the host needs a subscription. */
    post("api/v1/watch-party/watch-together") {
        val me = user()
        val guest = other()
        if (guest == me || state.direct.blocked(me, guest)) halt(403, "FORBIDDEN", "امکان دعوت این کاربر نیست.")
        if (me.subscription == "none") halt(403, "SUBSCRIPTION_REQUIRED", "برای تماشای همزمان اشتراک فعال لازم است.")
        val t = state.titles.firstOrNull { it.id == int("movie_id") } ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")
        val room = WatchTogetherRoom(token(4).uppercase(), me, guest, t, need("asset_id").toInt(), int("episode_id") ?: 0)
        state.direct.rooms += room
        ok(mapOf(
            "room" to mapOf("id" to state.nextId(), "room_code" to room.code, "status" to "waiting", "is_private" to true, "max_members" to 2,
                "member_count" to 1, "is_host" to true, "movie" to mapOf("movie_id" to t.id, "stream_asset_id" to room.assetId, "episode_id" to room.episodeId.takeIf { it > 0 },
                    "slug" to t.slug, "title" to t.titleFa, "type" to if (t.isSeries) "series" else "movie", "poster_url" to state.url(t.poster)),
                "host" to state.userCard(me)),
            "target_name" to guest.nickname, "target_has_stream" to (guest.subscription != "none"),
            "target_username" to guest.username, "movie_title" to t.titleFa,
        ))
    }
}

private const val PAGE = 30
