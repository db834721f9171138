// Part of the stand-in for the LorreNor backend, which can't be had here: in-app notifications,
// the push feed (items since a cursor, made from direct messages and notifications as they happen),
// and the account's two-factor and password settings.
package co.lorrenor.stub

import java.time.Instant
import java.util.WeakHashMap

/** One in-app notification for [user]; [target] is the NotificationTarget it opens. */
class Notif(val id: Int, val user: User, val title: String, val body: String, val channel: String, val target: Map<String, Any?>) {
    val at: Instant = now()
    var read = false
}

/** The notifications area's part of the state; reach it through `state.notify`. */
class NotifyState(private val s: StubState) {
    val items = mutableListOf<Notif>()

    /** Test hook: a new notification for [u], as an event on the backend would make one. */
    fun add(u: User, title: String, body: String = "", target: Map<String, Any?> = mapOf("kind" to "none"), channel: String = "fp_account") =
        Notif(s.nextId(), u, title, body, channel, target).also { items += it }

    fun of(u: User) = items.filter { it.user == u }.sortedByDescending { it.id }
}

private val notifyStates = WeakHashMap<StubState, NotifyState>()

val StubState.notify: NotifyState get() = synchronized(notifyStates) { notifyStates.getOrPut(this) { NotifyState(this) } }

private fun StubState.notifDto(n: Notif) = mapOf(
    "id" to n.id, "title" to n.title, "body" to n.body, "created_at" to stamp(n.at), "is_read" to n.read, "target" to n.target,
)

private const val PAGE = 20

/** Messages in [t] that [u] has not read yet. */
private fun unreadIn(t: DmThread, u: User) =
    t.visibleTo(u).filter { it.sender != u && !it.deleted && it.id > (t.readUpTo[u.id] ?: 0) }

fun Routes.notifications() {
    get("api/v1/notifications") {
        val me = user()
        val all = state.notify.of(me)
        val page = (int("page") ?: 1).coerceAtLeast(1)
        val slice = all.drop((page - 1) * PAGE).take(PAGE)
        ok(
            mapOf("items" to slice.map { state.notifDto(it) }, "unread_count" to all.count { !it.read }),
            meta = mapOf("page" to page, "has_more" to (all.size > page * PAGE)),
        )
    }

    get("api/v1/notifications/summary") {
        val all = state.notify.of(user())
        ok(mapOf("unread_count" to all.count { !it.read }, "latest" to all.take(5).map { state.notifDto(it) }))
    }

    /** Body `id` marks one read, `all: true` marks all of them. */
    post("api/v1/notifications/read") {
        val all = state.notify.of(user())
        when {
            bool("all") == true -> all.forEach { it.read = true }
            int("id") != null -> (all.firstOrNull { it.id == int("id") } ?: halt(404, "NOT_FOUND", "اعلان پیدا نشد.")).read = true
            else -> halt(422, "VALIDATION_ERROR", "شناسهٔ اعلان لازم است.", mapOf("id" to listOf("required")))
        }
        ok(mapOf("unread_count" to all.count { !it.read }))
    }

    /**
     * Items since `cursor` (the newest event id the device has seen): one conversation item per
     * thread with new unread messages, and each new notification. `active` holds the keys of
     * everything still unread, so the device can clear what was read elsewhere.
     */
    get("api/v1/push/feed") {
        val me = user()
        val since = str("cursor")?.toIntOrNull() ?: 0
        val threads = state.direct.threads.filter { it.has(me) && !it.declined && !state.direct.blocked(me, it.peerOf(me)) }
        val notifs = state.notify.of(me)
        val items = mutableListOf<Map<String, Any?>>()
        val active = mutableListOf<String>()
        for (t in threads) {
            val unread = unreadIn(t, me)
            if (unread.isEmpty()) continue
            active += "dm:${t.id}"
            if (unread.none { it.id > since }) continue
            val peer = t.peerOf(me)
            val last = unread.last()
            items += mapOf(
                "key" to "dm:${t.id}", "kind" to "conversation", "type" to "direct_message", "channel" to "fp_dm",
                "alert" to (me.id !in t.muted), "private" to true, "title" to peer.nickname, "body" to last.body.orEmpty(),
                "public_title" to "پیام تازه", "at" to last.at.toEpochMilli(),
                "target" to mapOf("kind" to "dm", "thread_id" to t.id, "user_id" to peer.id, "username" to peer.username, "requests" to (t.requestTo == me)),
                "messages" to unread.takeLast(5).map { mapOf("name" to peer.nickname, "text" to it.body.orEmpty(), "at" to it.at.toEpochMilli()) },
                "unread" to unread.size,
            )
        }
        for (n in notifs) {
            if (n.read) continue
            active += "n:${n.id}"
            if (n.id <= since) continue
            items += mapOf(
                "key" to "n:${n.id}", "kind" to "notification", "type" to "notification", "channel" to n.channel, "alert" to true,
                "title" to n.title, "body" to n.body, "at" to n.at.toEpochMilli(), "target" to n.target,
            )
        }
        val newest = (threads.flatMap { it.messages }.map { it.id } + notifs.map { it.id } + since).max()
        ok(mapOf("cursor" to newest.toString(), "user" to me.id, "items" to items, "active" to active))
    }

    /** Turning SMS two-factor on takes two steps: without `code` a code is sent, with it the code is checked. */
    post("api/v1/account/two-factor") {
        val me = user()
        val on = need("enabled").let { it == "true" || it == "1" }
        val phone = me.phone
        if (on && !me.twoFactor) {
            if (phone == null) halt(422, "PHONE_REQUIRED", "برای ورود دومرحله‌ای، شماره موبایل لازم است.")
            val code = str("code").orEmpty()
            if (code.isBlank()) {
                state.sendCode(phone, "2fa-setup")
                return@post ok(mapOf("two_factor_enabled" to false, "requires_code" to true, "phone_mask" to maskPhone(phone), "cooldown" to 60))
            }
            if (!state.takeCode(phone, "2fa-setup", code)) halt(422, "INVALID_CODE", "کد واردشده درست نیست یا منقضی شده است.", mapOf("code" to listOf("invalid")))
        }
        me.twoFactor = on
        ok(mapOf("two_factor_enabled" to me.twoFactor, "requires_code" to false, "phone_mask" to maskPhone(phone)))
    }

    post("api/v1/account/password") {
        val me = user()
        if (!me.checkPassword(need("current_password"))) halt(422, "INVALID_PASSWORD", "رمز فعلی درست نیست.", mapOf("current_password" to listOf("invalid")))
        val new = need("new_password")
        if (new.length < 8) halt(422, "VALIDATION_ERROR", "رمز عبور باید حداقل ۸ کاراکتر باشد.", mapOf("new_password" to listOf("min:8")))
        if (new != need("new_password_confirm")) halt(422, "VALIDATION_ERROR", "تکرار رمز جدید یکسان نیست.", mapOf("new_password_confirm" to listOf("same")))
        me.setPassword(new)
        ok()
    }
}
