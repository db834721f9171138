/*
 * Holds Compose-observable state for support tickets, one open ticket thread and content requests,
 * and reads and changes them through the container's support repository. Each action launches a
 * coroutine in viewModelScope and sets a loading or busy flag around one repository call. On
 * ApiResult.Success it replaces or patches the lists; failures from the send and create calls show
 * their message through toast. The busy flag is shared by reply, ticket creation and request
 * creation, so a second one started while another runs returns at once.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.ContentRequestItem
import co.lorrenor.app.data.SupportTicket
import co.lorrenor.app.data.TicketDetailData
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** تیکت‌ها و گفت‌وگو، و درخواست‌های محتوا. */
class SupportViewModel(private val container: AppContainer) : ViewModel() {
    private val repo = container.supportRepository

    var tickets by mutableStateOf<List<SupportTicket>>(emptyList())
        private set
    var ticketsLoading by mutableStateOf(false)
        private set
    var requests by mutableStateOf<List<ContentRequestItem>>(emptyList())
        private set
    var requestsLoading by mutableStateOf(false)
        private set

    /** گفت‌وگوی باز تیکت. */
    var openTicket by mutableStateOf<TicketDetailData?>(null)
        private set
    var threadLoading by mutableStateOf(false)
        private set
    /**
     * Publicly settable so the UI can bind the draft text; openThread and a successful send reset
     * it.
     */
    var reply by mutableStateOf("")

    /** رویداد یک‌بار «محتوا آمده» برای نشان‌دادن انیمیشن تشویقی. */
    var celebrate by mutableStateOf<ContentRequestItem?>(null)
        private set

    var busy by mutableStateOf(false)
        private set
    /**
     * Publicly settable so the UI can clear the message after showing it.
     */
    var toast by mutableStateOf<String?>(null)

    fun loadTickets(): Job = viewModelScope.launch {
        ticketsLoading = true
        val r = repo.tickets()
        // On failure the previous list is kept and no message is shown.
        if (r is ApiResult.Success) tickets = r.data.items
        ticketsLoading = false
    }

    fun loadRequests(): Job = viewModelScope.launch {
        requestsLoading = true
        val r = repo.requests()
        if (r is ApiResult.Success) {
            requests = r.data.items
            // A pending event is never replaced, so items are celebrated one at a time; for
            // example, with two flagged items, the second appears only after celebrationSeen
            // clears the first and requests reload.
            if (celebrate == null) celebrate = r.data.items.firstOrNull { it.celebrate }
        }
        requestsLoading = false
    }

    /** پس از نمایش انیمیشن، رویداد «دیده‌شده» را به سرور اعلام کن. */
    fun celebrationSeen() {
        val c = celebrate ?: return
        // Cleared before the server call so the animation is not shown twice; the local flag is
        // dropped whatever ackRequest returns.
        celebrate = null
        viewModelScope.launch {
            repo.ackRequest(c.id)
            requests = requests.map { if (it.id == c.id) it.copy(celebrate = false) else it }
        }
    }

    fun openThread(id: Int): Job = viewModelScope.launch {
        threadLoading = true
        // The old thread is cleared first, so a failed fetch leaves openTicket null.
        openTicket = null
        reply = ""
        val r = repo.ticket(id)
        if (r is ApiResult.Success) openTicket = r.data
        threadLoading = false
        // The ticket is marked read locally even when the fetch failed.
        tickets = tickets.map { if (it.id == id) it.copy(unread = false) else it }
    }

    fun closeThread() { openTicket = null }

    fun sendReply(): Job = viewModelScope.launch {
        val id = openTicket?.ticket?.id ?: return@launch
        val text = reply.trim()
        if (text.isEmpty() || busy) return@launch
        busy = true
        when (val r = repo.reply(id, text)) {
            is ApiResult.Success -> { reply = ""; openThread(id) }
            is ApiResult.Failure -> toast = r.message
        }
        busy = false
    }

    fun createTicket(subject: String, message: String, onDone: () -> Unit): Job = viewModelScope.launch {
        if (busy) return@launch
        busy = true
        when (val r = repo.createTicket(subject.trim(), message.trim())) {
            is ApiResult.Success -> { toast = "تیکت شما ثبت شد."; loadTickets(); onDone() }
            is ApiResult.Failure -> toast = r.message
        }
        busy = false
    }

    fun closeTicket(id: Int): Job = viewModelScope.launch {
        // The result is ignored; the status becomes "closed" locally either way.
        repo.closeTicket(id)
        tickets = tickets.map { if (it.id == id) it.copy(status = "closed") else it }
        val open = openTicket
        // The open thread is patched too, so its view shows the closed status without a refetch.
        if (open != null && open.ticket.id == id) {
            openTicket = open.copy(ticket = open.ticket.copy(status = "closed"))
        }
    }

    fun createRequest(title: String, notes: String, onDone: () -> Unit): Job = viewModelScope.launch {
        if (busy) return@launch
        busy = true
        when (val r = repo.createRequest(title.trim(), notes.trim())) {
            is ApiResult.Success -> { toast = "درخواست شما ثبت شد و در حال بررسی است."; loadRequests(); onDone() }
            is ApiResult.Failure -> toast = r.message
        }
        busy = false
    }
}
