// Part of the stand-in for the LorreNor backend, which can't be had here: other users' profiles,
// discovering people, who is online, following (a private account gets a request), removing a
// follower and sending a user a reaction. Follows live in DirectState's graph (mirrored into
// DetailState's, which the recommend routes read); search, block and report are in DirectRoutes.
package co.lorrenor.stub

import java.time.Instant
import java.util.WeakHashMap

class UserReaction(val from: User, val to: User, val type: String, val at: Instant = now())

class SocialState {
    /** target id → ids of the users who asked to follow that private account. */
    val requests = mutableMapOf<Int, MutableSet<Int>>()
    val reactions = mutableListOf<UserReaction>()
}

private val socialStates = WeakHashMap<StubState, SocialState>()

val StubState.social: SocialState get() = synchronized(socialStates) { socialStates.getOrPut(this) { SocialState() } }

private val REACTIONS = setOf("hello", "heart", "flower", "popcorn", "laugh", "fire")

fun StubState.followersOf(u: User) = users.filter { direct.follows(it, u) && it != u }

fun StubState.followingOf(u: User) = users.filter { direct.follows(u, it) && it != u }

/** "accepted", "pending" (a request to a private account) or "none". */
fun StubState.followStatus(a: User, b: User) = when {
    direct.follows(a, b) -> "accepted"
    a.id in social.requests[b.id].orEmpty() -> "pending"
    else -> "none"
}

/** Makes [a] follow [b] (or stop), on the one follow graph the areas share (the detail area's). */
fun StubState.setFollow(a: User, b: User, on: Boolean) {
    val graph = detail.follows
    if (on) graph.getOrPut(a.id) { mutableSetOf() } += b.id else graph[a.id]?.remove(b.id)
}

/** Seen in the last five minutes on a live session. */
fun StubState.isOnlineNow(u: User) = sessions.any { it.user == u && it.active && it.lastSeen > now().minusSeconds(300) }

private fun Call.target(): User = state.users.firstOrNull { it.id == need("user_id").toIntOrNull() } ?: halt(404, "USER_NOT_FOUND", "کاربر پیدا نشد.")

/** Whose followers/following: user_id, else the caller; a private account's lists only for those who may view it. */
private fun Call.listOwner(): User {
    val me = userOrNull()
    val owner = int("user_id")?.let { id -> state.users.firstOrNull { it.id == id } ?: halt(404, "USER_NOT_FOUND", "کاربر پیدا نشد.") }
        ?: me ?: halt(401, "UNAUTHENTICATED", "ابتدا وارد حساب شوید.")
    if (owner.private && owner != me && (me == null || !state.direct.follows(me, owner))) halt(403, "PRIVATE_ACCOUNT", "این حساب خصوصی است.")
    return owner
}

fun Routes.social() {
    get("api/v1/users/{username}") {
        val me = userOrNull()
        val u = state.users.firstOrNull { it.username.equals(str("username"), true) }
            ?.takeUnless { me != null && me.id in state.direct.blocks[it.id].orEmpty() }
            ?: halt(404, "USER_NOT_FOUND", "کاربر پیدا نشد.")
        ok(mapOf("profile" to state.profileDto(u, me)))
    }

    /** Everyone the caller has not blocked (or been blocked by), with their follow state. */
    get("api/v1/users/discover") {
        val me = user()
        val people = state.users.filter { it != me && !state.direct.blocked(me, it) }
        ok(mapOf("items" to people.map { u ->
            val status = state.followStatus(me, u)
            state.userCard(u) + mapOf(
                "taste" to emptyList<String>(), "match_tier" to "none",
                "is_following" to (status == "accepted"), "follow_requested" to (status == "pending"),
            )
        }))
    }

    get("api/v1/users/online") {
        val me = user()
        val on = state.users.filter { it != me && !state.direct.blocked(me, it) && state.isOnlineNow(it) }
        ok(mapOf("users" to on.map { state.userCard(it) + mapOf("is_following" to state.direct.follows(me, it), "follows_me" to state.direct.follows(it, me)) }))
    }

    get("api/v1/users/followers") { ok(mapOf("items" to state.followersOf(listOwner()).map { state.userCard(it) })) }

    get("api/v1/users/following") { ok(mapOf("items" to state.followingOf(listOwner()).map { state.userCard(it) })) }

    /** Toggles: follow (a private account gets a request), unfollow, or withdraw the request. */
    post("api/v1/users/follow") {
        val me = user()
        val other = target()
        if (other == me) halt(422, "VALIDATION_ERROR", "نمی‌شود خودت را دنبال کنی.", mapOf("user_id" to listOf("self")))
        if (state.direct.blocked(me, other)) halt(403, "BLOCKED", "امکان دنبال کردن این کاربر نیست.")
        val asked = state.social.requests.getOrPut(other.id) { mutableSetOf() }
        val status = when (state.followStatus(me, other)) {
            "accepted" -> { state.setFollow(me, other, false); "none" }
            "pending" -> { asked -= me.id; "none" }
            else -> if (other.private) { asked += me.id; "pending" } else { state.setFollow(me, other, true); "accepted" }
        }
        ok(mapOf("follow_status" to status, "target_followers" to state.followersOf(other).size))
    }

    post("api/v1/users/remove-follower") {
        val me = user()
        val other = target()
        if (!state.direct.follows(other, me)) halt(404, "NOT_FOUND", "این کاربر دنبالت نمی‌کند.")
        state.setFollow(other, me, false)
        ok()
    }

    post("api/v1/users/reaction") {
        val me = user()
        val other = target()
        val type = need("reaction_type")
        if (type !in REACTIONS) halt(422, "VALIDATION_ERROR", "این واکنش شناخته نیست.", mapOf("reaction_type" to listOf("in:" + REACTIONS.joinToString(","))))
        if (other == me || state.direct.blocked(me, other)) halt(403, "FORBIDDEN", "امکان فرستادن واکنش به این کاربر نیست.")
        state.social.reactions += UserReaction(me, other, type)
        ok()
    }
}
