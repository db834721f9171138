/*
 * Holds the Compose state of one direct-message thread and drives it through the repositories on
 * the app container. open() paints a cached snapshot, fetch() replaces it with the server copy,
 * and startPolling() loops on delta(), pulling only messages newer than the last id when the
 * server reports some. Fetching, polling, sending and clearing write the newest messages back
 * through keepOnPhone(), tagged with the snapshot epoch captured at open. Typing, sending,
 * incoming messages and peer typing refresh lastActivityAt, which sets the poll pace.
 * Watch-together first resolves a tag's title to a playable asset, then asks the watch-party
 * repository for a room.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.DirectMessage
import co.lorrenor.app.data.DirectMessagesData
import co.lorrenor.app.data.DirectPeer
import co.lorrenor.app.data.MediaTag
import co.lorrenor.app.data.MediaTagRef
import co.lorrenor.app.data.SnapshotStore
import co.lorrenor.app.data.WpTitleItem
import co.lorrenor.app.data.WpWatchTogetherData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One direct-message thread: open → show the copy cached on the phone, replace it with the network copy, then poll
 * for deltas (every two seconds while the thread is active, backing off to ten seconds once it goes quiet).
 *
 * At most 60 of the newest messages are cached on the phone.
 */
class ChatViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Zero means no thread is known yet; until fetch or send returns a thread_id, the conversation
     * is addressed by peerId alone.
     */
    var threadId by mutableIntStateOf(0)
        private set
    var peerId by mutableIntStateOf(0)
        private set
    var peer by mutableStateOf<DirectPeer?>(null)
        private set
    var messages by mutableStateOf<List<DirectMessage>>(emptyList())
        private set
    /**
     * Holds one of "accepted", "pending" or "sent_request", as assigned by fetch, the poll loop,
     * send and acceptRequest.
     */
    var state by mutableStateOf("accepted")
        private set
    /**
     * A message id; isRead treats each own message whose id is at or below it as read.
     */
    var peerReadUpTo by mutableIntStateOf(0)
        private set
    var peerTyping by mutableStateOf(false)
        private set
    var loading by mutableStateOf(true)
        private set
    var loadingMore by mutableStateOf(false)
        private set
    var hasMore by mutableStateOf(false)
        private set
    var sending by mutableStateOf(false)
        private set

    /** Compose state. */
    var draft by mutableStateOf("")
        private set
    var replyTo by mutableStateOf<DirectMessage?>(null)
        private set
    var editing by mutableStateOf<DirectMessage?>(null)
        private set
    var pendingTags by mutableStateOf<List<Pair<MediaTagRef, String>>>(emptyList())
        private set

    /**
     * A single message slot: each failure or confirmation overwrites whatever was there before.
     */
    var toast by mutableStateOf<String?>(null)
    /**
     * Counts incoming messages that arrived while atBottom was false; cleared by markRead,
     * onBottomReached and a successful send.
     */
    var unseenBelow by mutableIntStateOf(0)
        private set
    /**
     * A plain field, not Compose state, so writing it triggers no recomposition; the poll loop
     * reads it to choose between marking read and counting unseen.
     */
    var atBottom = true

    private var pollJob: Job? = null
    /**
     * Time of the last typing ping, used to send at most one ping every three seconds.
     */
    private var lastTypingPing = 0L
    /**
     * Refreshed by typing, sending, peer typing and new messages; the poll loop measures idleness
     * from it.
     */
    private var lastActivityAt = System.currentTimeMillis()
    /**
     * Captured from the snapshot store at open and passed with every cache write; -1 until the
     * first open.
     */
    private var visitEpoch = -1
    /**
     * Set when the cached copy was shown, so a failed initial fetch stays silent instead of
     * raising a toast over visible messages.
     */
    private var shownFromPhone = false
    /**
     * Set by stopPolling so an open() coroutine still waiting on its fetch does not restart
     * polling after the screen stopped it.
     */
    private var pollingPaused = false

    fun open(threadId: Int, userId: Int) {
        pollingPaused = false
        // Reopening the same thread with messages already loaded only resumes polling; no cache
        // read or refetch happens.
        if (this.threadId == threadId && this.peerId == userId && messages.isNotEmpty()) {
            startPolling()
            return
        }
        this.threadId = threadId
        this.peerId = userId
        loading = true
        visitEpoch = container.snapshots.epoch
        viewModelScope.launch {
            if (messages.isEmpty() && threadId > 0) {
                container.snapshots.read(SnapshotStore.chat(threadId), DirectMessagesData.serializer())?.let {
                    // An empty snapshot is ignored, so loading stays true until the network fetch
                    // ends.
                    if (it.items.isNotEmpty()) {
                        messages = it.items
                        it.user?.let { u -> peer = u }
                        state = it.state
                        peerReadUpTo = it.peer_read_up_to_id
                        hasMore = it.has_more
                        loading = false
                        shownFromPhone = true
                    }
                }
            }
            // Runs even after a cache hit; its success overwrites every cached field.
            fetch(initial = true)
            if (!pollingPaused) startPolling()
        }
    }

    private suspend fun fetch(initial: Boolean) {
        // With a known thread the peer id is dropped; e.g. threadId 0, peerId 42 calls
        // messages(null, 42), while threadId 7 calls messages(7, null).
        when (val r = container.directRepository.messages(threadId.takeIf { it > 0 }, peerId.takeIf { it > 0 && threadId <= 0 })) {
            is ApiResult.Success -> {
                val data = r.data
                // A peer-only open gets its thread id here, which later polling, sending and
                // caching need.
                if (data.thread_id > 0) threadId = data.thread_id
                data.user?.let { peer = it }
                messages = data.items
                state = data.state
                peerReadUpTo = data.peer_read_up_to_id
                peerTyping = data.peer_typing
                hasMore = data.has_more
                // Only the first fetch marks read; polls mark read themselves when new incoming
                // messages arrive at the bottom.
                if (initial) markRead()
                keepOnPhone()
            }
            is ApiResult.Failure -> if (initial && !shownFromPhone) toast = r.message
        }
        // Cleared on both success and failure, so the spinner never outlives the first fetch.
        loading = false
    }

    /** Caches the newest messages of the thread on the phone for the next open. */
    private fun keepOnPhone() {
        // Nothing is cached before a thread id exists, since the snapshot key is built from it.
        if (threadId <= 0 || messages.isEmpty()) return
        // has_more is forced true when messages are trimmed: with 75 loaded and hasMore false, 60
        // are written with has_more true so the next open can still page back.
        container.snapshots.write(
            SnapshotStore.chat(threadId),
            DirectMessagesData.serializer(),
            DirectMessagesData(
                items = messages.takeLast(KEEP_ON_PHONE),
                thread_id = threadId,
                has_more = hasMore || messages.size > KEEP_ON_PHONE,
                user = peer,
                state = state,
                peer_read_up_to_id = peerReadUpTo,
            ),
            visitEpoch,
        )
    }

    private fun startPolling() {
        // Keeps a single poll loop; open() and resume may both call this.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                // Example: idle for 45 seconds falls in the 30–120 second band, so the next delta
                // check waits five seconds.
                val idleFor = System.currentTimeMillis() - lastActivityAt
                val interval = when {
                    idleFor < 30_000 -> 2_000L   // hot: two seconds
                    idleFor < 120_000 -> 5_000L
                    else -> 10_000L
                }
                delay(interval)
                // Without a thread id the loop keeps waiting but makes no request.
                if (threadId <= 0) continue
                // The newest local id is the cursor; an empty list asks from id 0.
                val afterId = messages.lastOrNull()?.id ?: 0
                when (val d = container.directRepository.delta(threadId, afterId)) {
                    is ApiResult.Success -> {
                        // maxOf keeps the read marker from moving backwards if a response carries
                        // an older value.
                        peerReadUpTo = maxOf(peerReadUpTo, d.data.peer_read_up_to_id)
                        if (peerTyping != d.data.peer_typing) {
                            peerTyping = d.data.peer_typing
                            // Only a change to typing counts as activity, which moves the loop
                            // back to the two-second pace.
                            if (d.data.peer_typing) lastActivityAt = System.currentTimeMillis()
                        }
                        // Request state follows the server without reopening the thread.
                        val serverState = when {
                            // This side's own pending state wins over the peer's; every other
                            // combination reads as accepted.
                            d.data.state == "pending" -> "pending"
                            d.data.peer_state == "pending" -> "sent_request"
                            else -> "accepted"
                        }
                        state = serverState
                        peer?.let { p ->
                            if (p.is_online != d.data.peer_online || p.last_seen != d.data.peer_last_seen) {
                                // The peer is copied only when presence changed, avoiding a state
                                // write on every tick.
                                peer = p.copy(is_online = d.data.peer_online, last_seen = d.data.peer_last_seen)
                            }
                        }
                        if (d.data.has_new) {
                            // Fetches just the messages after the cursor rather than the whole
                            // thread.
                            when (val m = container.directRepository.messages(threadId, afterId = afterId)) {
                                is ApiResult.Success -> {
                                    peerReadUpTo = maxOf(peerReadUpTo, m.data.peer_read_up_to_id)
                                    m.data.user?.let { peer = it }
                                    // Drops ids already present, for example a message send()
                                    // appended before the poll saw it.
                                    val fresh = m.data.items.filter { f -> messages.none { it.id == f.id } }
                                    if (fresh.isNotEmpty()) {
                                        messages = messages + fresh
                                        keepOnPhone()
                                        lastActivityAt = System.currentTimeMillis()
                                        // Only the peer's messages count, so own messages from
                                        // elsewhere neither mark read nor raise the unseen count.
                                        val incoming = fresh.count { !it.is_mine }
                                        if (atBottom) {
                                            if (incoming > 0) markRead()
                                        } else {
                                            unseenBelow += incoming
                                        }
                                    }
                                }
                                is ApiResult.Failure -> Unit
                            }
                        }
                    }
                    is ApiResult.Failure -> Unit
                }
            }
        }
    }

    /**
     * Pausing first also stops a pending open() from restarting the loop.
     */
    fun stopPolling() {
        pollingPaused = true
        pollJob?.cancel()
        pollJob = null
    }

    override fun onCleared() {
        stopPolling()
        // A final cache write so the next open shows the latest list.
        keepOnPhone()
        super.onCleared()
    }

    // ── History ───────────────────────────────────────────────────────────────

    fun loadOlder() {
        // Guards against overlapping page loads and against paging when the server reported no
        // older messages.
        if (loadingMore || !hasMore || messages.isEmpty()) return
        loadingMore = true
        viewModelScope.launch {
            // The oldest loaded id is the cursor for the page before it.
            val before = messages.first().id
            when (val r = container.directRepository.messages(threadId, beforeId = before)) {
                is ApiResult.Success -> {
                    // Duplicates are dropped and the remaining older page is prepended, keeping
                    // the list oldest-first.
                    val older = r.data.items.filter { f -> messages.none { it.id == f.id } }
                    messages = older + messages
                    hasMore = r.data.has_more
                }
                is ApiResult.Failure -> toast = r.message
            }
            loadingMore = false
        }
    }

    /**
     * Skipped while the thread is a pending request; the result of markRead is not checked before
     * unseenBelow is cleared.
     */
    fun markRead() = viewModelScope.launch {
        if (state == "pending") return@launch
        val newest = messages.lastOrNull() ?: return@launch
        container.directRepository.markRead(threadId, newest.id)
        unseenBelow = 0
    }

    fun onBottomReached() {
        atBottom = true
        // Marks read only when something arrived while scrolled away.
        if (unseenBelow > 0) markRead()
        unseenBelow = 0
    }

    // ── Compose ───────────────────────────────────────────────────────────────

    fun onDraft(value: String) {
        draft = value
        lastActivityAt = System.currentTimeMillis()
        pingTyping()
    }

    private fun pingTyping() {
        val now = System.currentTimeMillis()
        // Example: keystrokes at 0, 1 and 3.5 seconds send pings at 0 and 3.5 seconds only.
        if (threadId <= 0 || now - lastTypingPing < 3_000) return
        lastTypingPing = now
        viewModelScope.launch { container.directRepository.typing(threadId) }
    }

    fun startReply(message: DirectMessage) {
        // Reply and edit are exclusive; starting one clears the other.
        replyTo = message
        editing = null
    }

    fun startEdit(message: DirectMessage) {
        editing = message
        replyTo = null
        // The draft is replaced with the message text, so an unsent draft is discarded.
        draft = message.body.orEmpty()
    }

    fun cancelCompose() {
        // Only an edit clears the draft, so text typed for a reply survives cancelling.
        if (editing != null) draft = ""
        replyTo = null
        editing = null
    }

    fun addTag(tag: MediaTagRef, title: String) {
        // One tag per media id; adding the same id again keeps the first title.
        if (pendingTags.none { it.first.media_id == tag.media_id }) pendingTags = pendingTags + (tag to title)
    }

    fun removeTag(mediaId: Int) {
        pendingTags = pendingTags.filterNot { it.first.media_id == mediaId }
    }

    fun send() {
        val body = draft.trim()
        val tags = pendingTags.map { it.first }
        // Reads as (no text and no tags) or already sending; either case returns without a
        // request.
        if (body.isEmpty() && tags.isEmpty() || sending) return
        // Captured before the coroutine so later changes to editing do not redirect this send.
        val editTarget = editing
        lastActivityAt = System.currentTimeMillis()
        sending = true
        // Draft and tags are cleared at once; a failure restores the draft text, but not the tags.
        draft = ""
        pendingTags = emptyList()
        viewModelScope.launch {
            if (editTarget != null) {
                // An edit sends only the trimmed body; pending tags were already cleared above.
                when (val r = container.directRepository.editMessage(editTarget.id, body)) {
                    is ApiResult.Success -> messages = messages.map { if (it.id == editTarget.id) it.copy(body = body, edited = true) else it }
                    is ApiResult.Failure -> {
                        toast = r.message
                        draft = body
                    }
                }
                editing = null
                sending = false
                return@launch
            }
            // The peer id is sent only when no thread exists yet, matching fetch.
            when (val r = container.directRepository.send(
                threadId = threadId.takeIf { it > 0 },
                userId = if (peerId > 0 && threadId <= 0) peerId else null,
                body = body, replyToId = replyTo?.id, tags = tags,
            )) {
                is ApiResult.Success -> {
                    val message = r.data.message
                    // The poll loop may already have appended this message.
                    if (messages.none { it.id == message.id }) {
                        messages = messages + message
                    }
                    keepOnPhone()
                    // A first message to a peer creates the thread; adopting its id lets polling
                    // start fetching.
                    if (r.data.thread_id > 0) threadId = r.data.thread_id
                    // A pending peer state means this message opened a request, so the screen
                    // switches to "sent_request".
                    if (r.data.peer_state == "pending") state = "sent_request"
                    // Sending counts as being at the bottom, so the unseen count is reset.
                    atBottom = true
                    unseenBelow = 0
                }
                is ApiResult.Failure -> {
                    toast = r.message
                    draft = body
                }
            }
            // The reply target is cleared on both outcomes.
            replyTo = null
            sending = false
            lastActivityAt = System.currentTimeMillis()
        }
    }

    fun react(message: DirectMessage, emoji: String) = viewModelScope.launch {
        when (val r = container.directRepository.react(message.id, emoji)) {
            is ApiResult.Success -> messages = messages.map { if (it.id == message.id) it.copy(reactions = r.data.reactions) else it }
            is ApiResult.Failure -> toast = r.message
        }
    }

    fun delete(message: DirectMessage, everyone: Boolean) = viewModelScope.launch {
        when (val r = container.directRepository.deleteMessage(message.id, everyone)) {
            is ApiResult.Success -> {
                // Deleting for everyone leaves a tombstone with body and tags removed; deleting
                // for oneself removes the item from the list.
                messages = if (everyone) {
                    messages.map { if (it.id == message.id) it.copy(body = null, deleted = true, media_tags = emptyList()) else it }
                } else {
                    messages.filterNot { it.id == message.id }
                }
            }
            is ApiResult.Failure -> toast = r.message
        }
    }

    fun report(message: DirectMessage, reason: String) = viewModelScope.launch {
        toast = when (val r = container.directRepository.report(message.id, reason)) {
            is ApiResult.Success -> "گزارش ثبت شد و بررسی می‌شود."
            is ApiResult.Failure -> r.message
        }
    }

    // ── Requests ──────────────────────────────────────────────────────────────

    fun acceptRequest() = viewModelScope.launch {
        when (val r = container.directRepository.acceptRequest(threadId)) {
            is ApiResult.Success -> {
                state = "accepted"
                toast = "درخواست پذیرفته شد."
            }
            is ApiResult.Failure -> toast = r.message
        }
    }

    fun declineRequest(onDone: () -> Unit) = viewModelScope.launch {
        when (val r = container.directRepository.declineRequest(threadId)) {
            is ApiResult.Success -> onDone()
            is ApiResult.Failure -> toast = r.message
        }
    }

    fun reportPeer() = viewModelScope.launch {
        if (peerId <= 0) return@launch
        toast = when (container.directRepository.reportUser(peerId, "other", context = "message request")) {
            is ApiResult.Success -> "گزارش برای بررسی ثبت شد."
            is ApiResult.Failure -> "ثبت گزارش انجام نشد. دوباره تلاش کن."
        }
    }

    fun blockPeer(onDone: () -> Unit) = viewModelScope.launch {
        // Prefers the id on the loaded peer and falls back to the id passed to open.
        val id = peer?.id ?: peerId
        val r = if (id > 0) container.profileRepository.toggleBlock(id) else null
        // With no usable id r is null, which is not a Failure, so onDone still runs.
        if (r is ApiResult.Failure) toast = r.message else onDone()
    }

    fun isRead(message: DirectMessage): Boolean = message.is_mine && peerReadUpTo >= message.id
    /** Media id of the watch-together request in flight, if any. */
    var partyBusyFor by mutableStateOf<Int?>(null)
        private set

    /**
     * Starts a watch party with the peer for a tagged title, if the title has a playable stream.
     */
    fun watchTogether(tag: MediaTag, onRoom: (String, String) -> Unit, onNeedsSubscription: () -> Unit) {
        // Uses the loaded peer's id when positive, otherwise the id from open.
        val guest = peer?.id?.takeIf { it > 0 } ?: peerId
        // One request at a time; invalid guest or media ids return without any state change.
        if (partyBusyFor != null || guest <= 0 || tag.media_id <= 0) return
        partyBusyFor = tag.media_id
        viewModelScope.launch {
            try {
                when (val stream = playableStream(tag)) {
                    is ApiResult.Success -> {
                        val s = stream.data
                        // Null means no search result matched this media with a playable asset.
                        if (s == null) {
                            toast = "«${tag.title}» الان برای تماشای همزمان آماده نیست."
                            return@launch
                        }
                        val room = container.watchPartyRepository.watchTogether(
                            guest, tag.media_id, s.asset_id, s.episode_id ?: 0,
                        )
                        when (room) {
                            is ApiResult.Success -> {
                                if (room.data.room.room_code.isBlank()) {
                                    toast = "ساخت اتاق کامل نشد. دوباره امتحان کن."
                                } else {
                                    onRoom(room.data.room.room_code, hostNote(room.data))
                                }
                            }
                            is ApiResult.Failure -> {
                                toast = room.message.ifBlank { "دعوت فرستاده نشد. دوباره امتحان کن." }
                                // The toast is shown first, then the subscription callback runs.
                                if (room.code == "SUBSCRIPTION_REQUIRED") {
                                    onNeedsSubscription()
                                }
                            }
                        }
                    }
                    is ApiResult.Failure ->
                        toast = stream.message.ifBlank { "ارتباط برقرار نشد. دوباره امتحان کن." }
                }
            } finally {
                // Runs on every exit, including the early return and cancellation, so the busy
                // marker is always released.
                partyBusyFor = null
            }
        }
    }

    private suspend fun playableStream(tag: MediaTag): ApiResult<WpTitleItem?> {
        val query = tag.title.trim()
        // Queries shorter than two characters skip the search and report no playable stream.
        if (query.length < 2) return ApiResult.Success(null)
        // A match needs the same id as the tag and a positive asset id; the first such item wins.
        return when (val found = container.watchPartyRepository.findTitles(query)) {
            is ApiResult.Success -> ApiResult.Success(
                found.data.items.firstOrNull { it.movie_id == tag.media_id && it.asset_id > 0 },
            )
            is ApiResult.Failure -> found
        }
    }

    private fun hostNote(d: WpWatchTogetherData): String {
        // Name order: the server's target name, then the peer's non-blank display name, then the
        // username or empty text.
        val who = d.target_name.ifBlank { peer?.display_name?.takeIf { it.isNotBlank() } ?: peer?.username.orEmpty() }
        return if (d.target_has_stream) {
            "دعوت برای $who رفت؛ همین‌جا منتظرش باش."
        } else {
            "دعوت برای $who رفت؛ اشتراک فعال ندارد و برای آمدن به اتاق لازمش دارد."
        }
    }

    private companion object {
        const val KEEP_ON_PHONE = 60
    }
}
