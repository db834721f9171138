// Part of the stand-in for the LorreNor backend, which can't be had here: watch parties. Rooms with
// codes, a host and members (invited, joined, requested, left, kicked), per-room chat (control
// messages included), the host's timeline that guests read back, privacy, chat on/off, switching
// title or episode, history, friends to invite, who is watching now and the shell's pending invites.
package co.lorrenor.stub

import java.time.Duration
import java.time.Instant
import java.util.WeakHashMap

class PartyMember(val user: User, var role: String, var status: String) {
    var lastPoll: Instant = Instant.EPOCH
    var at: Instant = now()
    val joined get() = status == "joined"
}

class PartyMessage(val id: Int, val user: User?, val kind: String, val body: String, val at: Instant = now())

class PartyRoom(val id: Int, val code: String, var host: User, var title: Title, var season: Int, var episode: Int, var unitId: Int, var version: String) {
    /** waiting → live → ended. */
    var status = "waiting"
    var isPrivate = false
    var chatEnabled = true
    var hostAbsent = false
    val members = mutableListOf<PartyMember>()
    val messages = mutableListOf<PartyMessage>()
    /** The host's timeline: lobby until started, then playing or paused at [position] as of [syncedAt]. */
    var playback = "lobby"
    var position = 0.0
    var rate = 1.0
    var buffering = false
    var syncedAt: Instant = now()
    var startedAt: Instant? = null
    fun member(u: User) = members.firstOrNull { it.user == u }
    /** A dubbed room plays another asset of the same unit. */
    val assetId get() = if (version == "dubbed") unitId + DUB_OFFSET else unitId
    val otherAssetId get() = if (version == "dubbed") unitId else unitId + DUB_OFFSET
}

private const val DUB_OFFSET = 500_000
private const val CAPACITY = 7
private const val CTRL = "__WPCTRL__"

class PartyState {
    val rooms = mutableListOf<PartyRoom>()
    fun byCode(code: String?) = rooms.lastOrNull { it.code.equals(code, true) }
}

private val partyStates = WeakHashMap<StubState, PartyState>()
val StubState.party: PartyState get() = synchronized(partyStates) { partyStates.getOrPut(this) { PartyState() } }

private fun StubState.friendsOf(u: User) = users.filter { it != u && (direct.follows(u, it) || direct.follows(it, u)) }

private fun subscribed(u: User) = u.subscription != "none"

/** The unit a title's season and episode name: (unit id, season, episode); a film is its own unit. */
private fun unitOf(t: Title, season: Int?, episode: Int?): Triple<Int, Int, Int> {
    if (!t.isSeries) return Triple(t.id, 0, 0)
    val s = t.seasons.firstOrNull { it.number == (season ?: t.seasons.first().number) } ?: halt(404, "NOT_FOUND", "این فصل پیدا نشد.")
    val e = s.episodes.firstOrNull { it.number == (episode ?: s.episodes.first().number) } ?: halt(404, "NOT_FOUND", "این قسمت پیدا نشد.")
    return Triple(e.id, s.number, e.number)
}

private fun StubState.movieDto(r: PartyRoom) = mapOf(
    "movie_id" to r.title.id, "stream_asset_id" to r.assetId, "episode_id" to (if (r.title.isSeries) r.unitId else null),
    "slug" to r.title.slug, "season_number" to r.season.takeIf { it > 0 }, "episode_number" to r.episode.takeIf { it > 0 },
    "title" to r.title.titleFa, "type" to if (r.title.isSeries) "series" else "movie", "poster_url" to url(r.title.poster),
    "version" to r.version, "other_version_asset_id" to r.otherAssetId,
)

private fun secondsSince(t: Instant) = Duration.between(t, now()).toMillis() / 1000.0

private fun StubState.roomDto(r: PartyRoom, viewer: User) = mapOf(
    "id" to r.id, "room_code" to r.code, "status" to r.status, "is_private" to r.isPrivate, "is_chat_enabled" to r.chatEnabled,
    "max_members" to CAPACITY, "position_seconds" to r.position, "playback_rate" to r.rate,
    "seconds_since_host_sync" to secondsSince(r.syncedAt), "started_at" to (r.startedAt?.let(::stamp) ?: ""),
    "member_count" to r.members.count { it.joined }, "is_host" to (r.host == viewer), "movie" to movieDto(r), "host" to userCard(r.host),
)

private fun msgDto(s: StubState, m: PartyMessage) = mapOf(
    "id" to m.id, "user_id" to m.user?.id, "kind" to m.kind, "body" to m.body, "created_at" to stamp(m.at), "sender" to m.user?.let { s.userCard(it) },
)

private fun StubState.roomState(r: PartyRoom, me: User, afterId: Int) = mapOf(
    "room" to roomDto(r, me), "room_status" to r.status, "server_time" to now().toEpochMilli(), "server_ms" to 1,
    "is_series" to r.title.isSeries,
    "series_catalog" to if (!r.title.isSeries) null else mapOf("seasons" to r.title.seasons.map { s ->
        mapOf("season_number" to s.number, "title" to s.title, "episodes" to s.episodes.map { e ->
            mapOf("episode_id" to e.id, "episode_number" to e.number, "title" to e.title, "asset_id" to e.id, "can_watch" to true)
        })
    }),
    "is_private" to r.isPrivate, "is_chat_enabled" to r.chatEnabled, "stream_asset_id" to r.assetId,
    "episode_id" to (if (r.title.isSeries) r.unitId else null),
    "host_absent" to r.hostAbsent, "host_absent_message" to if (r.hostAbsent) "میزبان موقتاً بیرون رفته است." else "",
    "playback" to mapOf(
        "status" to r.playback, "position_seconds" to r.position,
        "elapsed_since_sync" to if (r.playback == "playing") secondsSince(r.syncedAt) else 0.0,
        "playback_rate" to r.rate, "host_buffering" to r.buffering,
    ),
    "members" to r.members.filter { it.status in setOf("joined", "invited") }.map { m ->
        mapOf("id" to m.user.id, "username" to m.user.username, "display_name" to m.user.nickname, "avatar_url" to avatarUrl(m.user).orEmpty(),
            "role" to m.role, "member_status" to m.status, "is_present" to (m.joined && m.lastPoll > now().minusSeconds(10)), "is_joined" to m.joined)
    },
    "occupied" to r.members.count { it.joined }, "capacity" to CAPACITY,
    "requests" to if (r.host == me) r.members.filter { it.status == "requested" }.map { userCard(it.user) } else emptyList(),
    "messages" to r.messages.filter { it.id > afterId }.takeLast(50).map { msgDto(this, it) },
    "me" to mapOf("is_host" to (r.host == me), "viewer_id" to me.id, "member_status" to r.member(me)?.status),
)

/**
 * A private room the direct area's "watch together" made (host, one guest, a title) becomes a party
 * room here the first time it is asked for, so its code opens the lobby like any other.
 */
private fun StubState.adopt(code: String?): PartyRoom? {
    val w = direct.rooms.lastOrNull { it.code.equals(code, true) } ?: return null
    val season = w.title.seasons.firstOrNull { s -> s.episodes.any { it.id == w.episodeId } }
    val ep = season?.episodes?.first { it.id == w.episodeId }
    return PartyRoom(nextId(), w.code, w.host, w.title, season?.number ?: 0, ep?.number ?: 0, ep?.id ?: w.title.id, "original").apply {
        isPrivate = true
        members += PartyMember(w.host, "host", "joined")
        members += PartyMember(w.guest, "guest", "invited")
    }.also { party.rooms += it }
}

/** The room a request names by room_id or code: 404 ROOM_NOT_FOUND, 410 ROOM_ENDED. */
private fun Call.room(allowEnded: Boolean = false): PartyRoom {
    val r = int("room_id")?.let { id -> state.party.rooms.firstOrNull { it.id == id } } ?: state.party.byCode(str("code"))
        ?: state.adopt(str("code")) ?: halt(404, "ROOM_NOT_FOUND", "این اتاق تماشا پیدا نشد.")
    if (!allowEnded && r.status == "ended") halt(410, "ROOM_ENDED", "میزبان تماشا را به پایان رساند.")
    return r
}

private fun Call.hostRoom(me: User): PartyRoom = room().also { if (it.host != me) halt(403, "NOT_HOST", "فقط میزبان این کار را می‌کند.") }

private fun Call.joinedRoom(me: User): PartyRoom = room().also {
    if (it.member(me)?.joined != true) halt(403, "NOT_MEMBER", "عضو این اتاق نیستید.")
}

private fun StubState.say(r: PartyRoom, user: User?, kind: String, body: String) =
    PartyMessage(nextId(), user, kind, body).also { r.messages += it }

fun Routes.party() {
    post("api/v1/watch-party/create") {
        val me = user()
        if (!subscribed(me)) halt(403, "SUBSCRIPTION_REQUIRED", "برای ساخت اتاق تماشا اشتراک فعال لازم است.")
        val t = state.titles.firstOrNull { it.slug == need("slug") } ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")
        val (unit, se, ep) = unitOf(t, int("season"), int("episode"))
        val code = generateSequence { token(3).uppercase() }.first { state.party.byCode(it) == null }
        val r = PartyRoom(state.nextId(), code, me, t, se, ep, unit, if (str("version") == "dubbed") "dubbed" else "original")
        r.members += PartyMember(me, "host", "joined")
        state.party.rooms += r
        ok(mapOf("room" to state.roomDto(r, me)))
    }

    get("api/v1/watch-party/friends") {
        val me = user()
        val q = str("q")?.trim().orEmpty()
        val r = state.party.byCode(str("code"))
        ok(mapOf("items" to state.friendsOf(me).filter { q.isEmpty() || it.username.contains(q, true) || it.nickname.contains(q) }.map { f ->
            val m = r?.member(f)
            state.userCard(f) + mapOf("is_online" to state.isOnlineNow(f), "has_stream" to subscribed(f),
                "in_room" to (m?.status == "joined" || m?.status == "invited"), "member_status" to m?.status)
        }, "subscription_url" to state.url("subscription")))
    }

    /** Friends who are offline are not invited; each invitee's subscription is reported for the gift offer. */
    post("api/v1/watch-party/invite") {
        val me = user()
        val r = hostRoom(me)
        val ids = (body["user_ids"] as? kotlinx.serialization.json.JsonArray)?.mapNotNull { it.toString().toIntOrNull() }
            ?: halt(422, "VALIDATION_ERROR", "مقدار user_ids لازم است.", mapOf("user_ids" to listOf("required")))
        val results = ids.mapNotNull { id -> state.users.firstOrNull { it.id == id } }.map { u ->
            val m = r.member(u)
            val status = when {
                m?.joined == true -> "in_room"
                !state.isOnlineNow(u) -> "offline"
                else -> "invited"
            }
            if (status == "invited") {
                if (m == null) r.members += PartyMember(u, "guest", "invited") else { m.status = "invited"; m.at = now() }
            }
            mapOf("user_id" to u.id, "username" to u.username, "ok" to (status == "invited"), "status" to status,
                "has_stream" to subscribed(u), "busy" to false, "display_name" to u.nickname)
        }
        ok(mapOf("results" to results, "occupied" to r.members.count { it.joined }, "capacity" to CAPACITY))
    }

    get("api/v1/watch-party/pending-invites") {
        val me = user()
        state.direct.rooms.filter { state.party.byCode(it.code) == null }.forEach { state.adopt(it.code) }
        val live = state.party.rooms.filter { it.status != "ended" }
        val invites = live.filter { it.member(me)?.status == "invited" }
        val since = now().minusSeconds(60)
        ok(mapOf(
            "items" to invites.map { r ->
                mapOf("room_code" to r.code, "room_status" to r.status, "invited_at" to stamp(r.member(me)!!.at),
                    "host" to state.userCard(r.host), "movie" to state.movieDto(r), "busy" to false)
            },
            "host_requests" to live.filter { it.host == me }.flatMap { r ->
                r.members.filter { it.status == "requested" }.map { m ->
                    mapOf("room_id" to r.id, "room_code" to r.code, "room_status" to r.status, "movie" to state.movieDto(r), "requester" to state.userCard(m.user))
                }
            },
            "reactions" to if (str("reactions") != "1") emptyList() else state.social.reactions.withIndex()
                .filter { it.value.to == me && it.value.at > since }
                .map { (i, x) -> mapOf("id" to i + 1, "type" to x.type, "label" to x.type, "sender" to state.userCard(x.from)) },
            "count" to invites.size,
            "active_room" to live.firstOrNull { it.member(me)?.joined == true }?.code,
            "viewer_has_stream" to subscribed(me),
            "subscription_message" to if (subscribed(me)) "" else "برای پیوستن به تماشای گروهی اشتراک فعال لازم است.",
        ))
    }

    /** Friends in a room the caller is not in, and friends watching alone. */
    get("api/v1/watch-party/watching-now") {
        val me = user()
        val friends = state.friendsOf(me)
        val inRooms = state.party.rooms.filter { it.status != "ended" && it.member(me)?.joined != true }.flatMap { r ->
            r.members.filter { it.joined && it.user in friends }.map { m ->
                mapOf("kind" to "party", "id" to m.user.id, "username" to m.user.username, "display_name" to m.user.nickname,
                    "avatar_url" to state.avatarUrl(m.user).orEmpty(), "room_code" to r.code, "room_status" to r.status, "movie" to state.movieDto(r))
            }
        }
        val busy = inRooms.map { it["id"] }.toSet()
        val solo = friends.filter { it.id !in busy }.mapNotNull { f -> state.stream.playbacks.lastOrNull { it.user == f && it.live }?.let { f to it } }.map { (f, p) ->
            mapOf("kind" to "solo", "id" to f.id, "username" to f.username, "display_name" to f.nickname, "avatar_url" to state.avatarUrl(f).orEmpty(),
                "room_code" to "", "room_status" to "", "movie" to mapOf("movie_id" to p.title.id, "slug" to p.title.slug, "title" to p.title.titleFa, "poster_url" to state.url(p.title.poster)))
        }
        ok(mapOf("items" to inRooms + solo))
    }

    /** Joining needs a subscription; a private room the caller was not invited to takes a request instead. */
    post("api/v1/watch-party/join") {
        val me = user()
        val r = room()
        val m = r.member(me)
        if (m?.status == "kicked") halt(403, "KICKED", "میزبان شما را از این اتاق بیرون کرده است.")
        if (m?.joined == true) return@post ok(mapOf("status" to "joined", "room" to state.roomDto(r, me)))
        if (!subscribed(me)) halt(403, "SUBSCRIPTION_REQUIRED", "برای پیوستن به تماشای گروهی اشتراک فعال لازم است.")
        if (r.members.count { it.joined } >= CAPACITY) halt(409, "ROOM_FULL", "ظرفیت اتاق تکمیل است.")
        val status = if (r.isPrivate && m?.status != "invited") "requested" else "joined"
        if (m == null) r.members += PartyMember(me, "guest", status) else { m.status = status; m.at = now() }
        if (status == "joined") state.say(r, null, "system", "${me.nickname} به اتاق آمد.")
        ok(mapOf("status" to status, "room" to state.roomDto(r, me)))
    }

    get("api/v1/watch-party/room") {
        val me = user()
        val r = room()
        val m = r.member(me)
        if (m?.status == "kicked") halt(403, "KICKED", "میزبان شما را از این اتاق بیرون کرده است.")
        if (r.isPrivate && m?.status != "joined" && m?.status != "invited") halt(403, "NOT_MEMBER", "برای ورود به این اتاق باید دعوت شده باشید.")
        if (m != null) m.lastPoll = now()
        if (r.host == me) r.hostAbsent = false
        ok(state.roomState(r, me, int("after_id") ?: 0))
    }

    /** The host's timeline; guests read it back from the room. */
    post("api/v1/watch-party/sync") {
        val r = hostRoom(user())
        r.position = need("position_seconds").toDouble()
        r.playback = if (need("status") == "playing") "playing" else "paused"
        r.rate = str("rate")?.toDoubleOrNull() ?: 1.0
        r.buffering = bool("buffering") ?: false
        r.syncedAt = now()
        ok()
    }

    post("api/v1/watch-party/start") {
        val me = user()
        val r = hostRoom(me)
        if (!subscribed(me)) halt(403, "SUBSCRIPTION_REQUIRED", "برای شروع تماشا اشتراک فعال لازم است.")
        if (r.status == "waiting") {
            r.status = "live"; r.startedAt = now(); r.playback = "playing"; r.position = 0.0; r.syncedAt = now()
            state.say(r, null, "system", "تماشا شروع شد.")
        }
        ok()
    }

    post("api/v1/watch-party/cancel") {
        val r = hostRoom(user())
        r.status = "ended"
        ok()
    }

    /** A guest leaves; the host (any mode) steps out for a while and the room waits. */
    post("api/v1/watch-party/leave") {
        val me = user()
        val r = joinedRoom(me)
        if (r.host == me) r.hostAbsent = true
        else { r.member(me)!!.status = "left"; state.say(r, null, "system", "${me.nickname} از اتاق رفت.") }
        ok()
    }

    post("api/v1/watch-party/kick") {
        val r = hostRoom(user())
        val m = r.members.firstOrNull { it.user.id == int("user_id") && it.role != "host" } ?: halt(404, "USER_NOT_FOUND", "این کاربر در اتاق نیست.")
        m.status = "kicked"
        ok()
    }

    post("api/v1/watch-party/request-join") {
        val me = user()
        val r = room()
        val m = r.member(me)
        if (m?.status == "kicked") halt(403, "KICKED", "میزبان شما را از این اتاق بیرون کرده است.")
        if (m?.joined == true) return@post ok(mapOf("status" to "joined"))
        if (m == null) r.members += PartyMember(me, "guest", "requested") else { m.status = "requested"; m.at = now() }
        ok(mapOf("status" to "requested"))
    }

    post("api/v1/watch-party/decline") {
        val me = user()
        room(allowEnded = true).member(me)?.takeIf { it.status == "invited" }?.status = "declined"
        ok()
    }

    get("api/v1/watch-party/requests") {
        val r = hostRoom(user())
        val items = r.members.filter { it.status == "requested" }.map { state.userCard(it.user) }
        ok(mapOf("items" to items, "count" to items.size))
    }

    /** An approved request becomes an invite, which the requester then accepts. */
    post("api/v1/watch-party/approve-request") {
        val r = hostRoom(user())
        val m = r.members.firstOrNull { it.user.id == int("user_id") && it.status == "requested" } ?: halt(404, "NOT_FOUND", "درخواستی از این کاربر نیست.")
        m.status = "invited"; m.at = now()
        ok()
    }

    post("api/v1/watch-party/reject-request") {
        val r = hostRoom(user())
        r.members.firstOrNull { it.user.id == int("user_id") && it.status == "requested" }?.status = "rejected"
        ok()
    }

    /** Asks a friend who watches alone to watch together: a room of theirs on that title, with the caller's request in it. */
    post("api/v1/watch-party/watch-solo") {
        val me = user()
        val f = state.users.firstOrNull { it.id == int("user_id") } ?: halt(404, "USER_NOT_FOUND", "کاربر پیدا نشد.")
        val p = state.stream.playbacks.lastOrNull { it.user == f && it.live } ?: halt(409, "NOT_WATCHING", "این دوست الان چیزی تماشا نمی‌کند.")
        val r = state.party.rooms.lastOrNull { it.host == f && it.status != "ended" }
            ?: PartyRoom(state.nextId(), generateSequence { token(3).uppercase() }.first { state.party.byCode(it) == null },
                f, p.title, p.season, p.episode, p.assetId, p.version).also { it.members += PartyMember(f, "host", "joined"); state.party.rooms += it }
        val m = r.member(me)
        if (m == null) r.members += PartyMember(me, "guest", "requested") else if (!m.joined) m.status = "requested"
        ok(mapOf("status" to "requested"))
    }

    post("api/v1/watch-party/chat") {
        val me = user()
        val r = joinedRoom(me)
        val kind = if (str("kind") == "reaction") "reaction" else "chat"
        if (kind == "chat" && !r.chatEnabled && r.host != me) halt(403, "CHAT_DISABLED", "چت توسط میزبان بسته شده است.")
        val m = state.say(r, me, kind, need("body").take(500))
        ok(mapOf("message" to msgDto(state, m)))
    }

    get("api/v1/watch-party/messages") {
        val r = joinedRoom(user())
        val after = int("after_id") ?: 0
        ok(mapOf("items" to r.messages.filter { it.id > after }.map { msgDto(state, it) }))
    }

    /** Control payloads (pause requests and answers) go to everyone in the room as marked system messages. */
    post("api/v1/watch-party/control") {
        val me = user()
        val r = joinedRoom(me)
        state.say(r, me, "system", CTRL + need("payload"))
        ok()
    }

    get("api/v1/watch-party/search-movies") {
        hostRoom(user())
        val q = need("q").trim()
        ok(mapOf("items" to state.titles.filter { it.titleFa.contains(q, true) || it.titleEn.contains(q, true) }.map { t ->
            val ep = t.seasons.firstOrNull()?.episodes?.firstOrNull()
            mapOf("movie_id" to t.id, "asset_id" to (ep?.id ?: t.id), "episode_id" to ep?.id, "title" to t.titleFa,
                "type" to if (t.isSeries) "series" else "movie", "year" to t.year, "poster_url" to state.url(t.poster))
        }))
    }

    /** Another title from its start; the timeline keeps playing or paused as it was. */
    post("api/v1/watch-party/switch-movie") {
        val r = hostRoom(user())
        val t = state.titles.firstOrNull { it.id == int("movie_id") } ?: halt(404, "NOT_FOUND", "عنوان پیدا نشد.")
        val epId = int("episode_id")?.takeIf { it > 0 }
        val season = t.seasons.firstOrNull { s -> s.episodes.any { it.id == epId } }
        val (unit, se, ep) = if (season != null) Triple(epId!!, season.number, season.episodes.first { it.id == epId }.number) else unitOf(t, null, null)
        r.title = t; r.unitId = unit; r.season = se; r.episode = ep; r.version = "original"
        r.position = 0.0; r.syncedAt = now()
        state.say(r, null, "system", "میزبان عنوان را به «${t.titleFa}» تغییر داد.")
        ok()
    }

    /** Another episode of the series, or the other version (dubbed/original) of this one. */
    post("api/v1/watch-party/switch-episode") {
        val r = hostRoom(user())
        val asset = need("asset_id").toInt()
        if (asset == r.otherAssetId) {
            r.version = if (r.version == "dubbed") "original" else "dubbed"
        } else {
            val epId = int("episode_id")?.takeIf { it > 0 } ?: asset
            val season = r.title.seasons.firstOrNull { s -> s.episodes.any { it.id == epId } } ?: halt(404, "NOT_FOUND", "این قسمت پیدا نشد.")
            r.unitId = epId; r.season = season.number; r.episode = season.episodes.first { it.id == epId }.number
            r.position = 0.0; r.syncedAt = now()
        }
        ok()
    }

    post("api/v1/watch-party/chat-toggle") {
        val r = hostRoom(user())
        r.chatEnabled = bool("enabled") ?: true
        ok()
    }

    post("api/v1/watch-party/privacy") {
        val r = hostRoom(user())
        r.isPrivate = bool("private") ?: false
        ok()
    }

    get("api/v1/watch-party/history") {
        val me = user()
        ok(mapOf("items" to state.party.rooms.filter { r -> r.member(me)?.status in setOf("joined", "left", "kicked") }.reversed().map { r ->
            val m = r.member(me)!!
            mapOf("room_code" to r.code, "movie" to state.movieDto(r), "role" to m.role, "my_status" to m.status, "at_time" to stamp(m.at),
                "others" to r.members.filter { it.user != me && it.status in setOf("joined", "left") }.map { state.userCard(it.user) },
                "rejoinable" to (r.status != "ended" && m.status != "kicked"))
        }))
    }
}
