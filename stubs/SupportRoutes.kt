// Part of the stand-in for the LorreNor backend, which can't be had here: support tickets (with
// their threads, replies and closing) and content requests (with the one-time "it's here" flag).
// Support's own answers and fulfilling a request happen through test code ([supportAnswer],
// [fulfilRequest]), as the support staff would.
package co.lorrenor.stub

import java.util.WeakHashMap

class HelpMessage(val fromSupport: Boolean, val body: String, val at: String = stamp(now()))

/** A support ticket; [unread] means support answered and the user has not opened it since. */
class HelpTicket(val id: Int, val user: User, val subject: String) {
    var status = "open"
    var unread = false
    val messages = mutableListOf<HelpMessage>()
    var updated = stamp(now())
}

/** A content request; [acked] once the user has seen the celebration of its fulfilment. */
class TitleRequest(val id: Int, val user: User, val title: String, val notes: String) {
    var status = "pending"
    var adminNote = ""
    var movie: Title? = null
    var acked = false
    val at = stamp(now())
}

class SupportState {
    val tickets = mutableListOf<HelpTicket>()
    val requests = mutableListOf<TitleRequest>()
}

private val supportStates = WeakHashMap<StubState, SupportState>()

val StubState.support: SupportState get() = synchronized(supportStates) { supportStates.getOrPut(this) { SupportState() } }

/** Support answers [t]: the ticket becomes answered and unread for its user. */
fun StubState.supportAnswer(t: HelpTicket, body: String) {
    t.messages += HelpMessage(true, body); t.status = "answered"; t.unread = true; t.updated = stamp(now())
}

/** Support fulfils [r] with [movie]: done, pointing at the title, and not yet celebrated. */
fun StubState.fulfilRequest(r: TitleRequest, movie: Title, note: String = "") {
    r.status = "done"; r.movie = movie; r.adminNote = note
}

private fun ticketDto(t: HelpTicket) = mapOf(
    "id" to t.id, "subject" to t.subject, "status" to t.status,
    "last_actor" to if (t.messages.lastOrNull()?.fromSupport == true) "support" else "user",
    "unread" to t.unread, "messages_count" to t.messages.size, "created_fa" to t.messages.firstOrNull()?.at.orEmpty(), "updated_fa" to t.updated,
)

private fun Call.ownTicket(u: User): HelpTicket {
    val id = need("ticket_id").toIntOrNull()
    return state.support.tickets.firstOrNull { it.id == id && it.user == u } ?: halt(404, "NOT_FOUND", "تیکت پیدا نشد.")
}

fun Routes.support() {
    get("api/v1/support/tickets") {
        val u = user()
        ok(mapOf("items" to state.support.tickets.filter { it.user == u }.asReversed().map(::ticketDto)))
    }

    post("api/v1/support/tickets/create") {
        val u = user()
        val subject = need("subject").trim()
        val message = need("message").trim()
        if (subject.length > 120) halt(422, "VALIDATION_ERROR", "موضوع طولانی است.", mapOf("subject" to listOf("max")))
        val t = HelpTicket(state.nextId(), u, subject)
        t.messages += HelpMessage(false, message)
        state.support.tickets += t
        ok(mapOf("id" to t.id), message = "تیکت ثبت شد.")
    }

    /** The thread; opening it clears the unread mark. */
    get("api/v1/support/ticket") {
        val u = user()
        val id = need("id").toIntOrNull()
        val t = state.support.tickets.firstOrNull { it.id == id && it.user == u } ?: halt(404, "NOT_FOUND", "تیکت پیدا نشد.")
        t.unread = false
        ok(mapOf(
            "ticket" to mapOf("id" to t.id, "subject" to t.subject, "status" to t.status),
            "messages" to t.messages.map { mapOf("from_support" to it.fromSupport, "body" to it.body, "created_fa" to it.at) },
        ))
    }

    /** A closed ticket takes no more replies; a reply reopens an answered one. */
    post("api/v1/support/ticket/reply") {
        val t = ownTicket(user())
        val body = need("message").trim()
        if (t.status == "closed") halt(422, "TICKET_CLOSED", "این تیکت بسته شده است.")
        t.messages += HelpMessage(false, body); t.status = "open"; t.updated = stamp(now())
        ok()
    }

    post("api/v1/support/ticket/close") {
        val t = ownTicket(user())
        t.status = "closed"; t.updated = stamp(now())
        ok()
    }

    get("api/v1/support/requests") {
        val u = user()
        ok(mapOf("items" to state.support.requests.filter { it.user == u }.asReversed().map { r ->
            mapOf(
                "id" to r.id, "title" to r.title, "notes" to r.notes, "status" to r.status, "admin_note" to r.adminNote,
                "celebrate" to (r.status == "done" && !r.acked), "created_fa" to r.at,
                "movie" to r.movie?.let { mapOf("slug" to it.slug, "title" to it.titleFa) },
            )
        }))
    }

    /** One open request per title and user. */
    post("api/v1/support/requests/create") {
        val u = user()
        val title = need("title").trim()
        if (state.support.requests.any { it.user == u && it.status == "pending" && it.title.equals(title, true) })
            halt(422, "DUPLICATE_REQUEST", "این عنوان را قبلاً درخواست داده‌ای.", mapOf("title" to listOf("duplicate")))
        state.support.requests += TitleRequest(state.nextId(), u, title, str("notes").orEmpty())
        ok()
    }

    post("api/v1/support/requests/ack") {
        val u = user()
        val id = need("request_id").toIntOrNull()
        val r = state.support.requests.firstOrNull { it.id == id && it.user == u } ?: halt(404, "NOT_FOUND", "درخواست پیدا نشد.")
        r.acked = true
        ok()
    }
}
