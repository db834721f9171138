/*
 * Holds the state behind the direct-message thread list: chats, archived threads, message
 * requests, a people search, privacy settings and the blocked list, all as Compose state the UI
 * reads. load first paints from cached snapshots. refresh then fetches threads and requests,
 * stores them back as snapshots, and a polling loop repeats refresh every six seconds. The thread
 * and block actions change the local lists first, then call the server, and show a toast or
 * refresh to resync. Fetched lists are dropped if the session key changed while the request ran.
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
import co.lorrenor.app.data.DirectThread
import co.lorrenor.app.data.DirectThreadsData
import co.lorrenor.app.data.PrivacyUpdateRequest
import co.lorrenor.app.data.UserCardDto

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ThreadListViewModel(private val container: AppContainer) : ViewModel() {
    enum class Tab { Chats, Requests }

    var tab by mutableStateOf(Tab.Chats); private set
    var threads by mutableStateOf<List<DirectThread>>(emptyList()); private set
    var archived by mutableStateOf<List<DirectThread>>(emptyList()); private set
    var requests by mutableStateOf<List<DirectThread>>(emptyList()); private set
    /**
     * Taken from the server's archived_count. toggleArchiveOn also adjusts it locally, never below
     * zero.
     */
    var archivedCount by mutableIntStateOf(0); private set
    var archiveOpen by mutableStateOf(false); private set
    var query by mutableStateOf(""); private set
    var loading by mutableStateOf(false); private set
    /**
     * Decides whether load reads snapshots or only refreshes, and whether a refresh failure may
     * raise a toast. It becomes true after the first refresh ends, even if both fetches failed.
     */
    var firstLoadDone by mutableStateOf(false); private set
    /**
     * The setter is public so the UI can clear the message after showing it.
     */
    var toast by mutableStateOf<String?>(null)
    var privacy by mutableStateOf(DirectPrivacy()); private set
    var blocked by mutableStateOf<List<UserCardDto>>(emptyList()); private set
    var blockedLoading by mutableStateOf(false); private set
    var people by mutableStateOf<List<UserCardDto>>(emptyList()); private set
    var searchingPeople by mutableStateOf(false); private set

    val visible: List<DirectThread>
        get() {
            // The Requests tab wins over archiveOpen. Switching to Requests leaves archiveOpen as
            // it was, but it is ignored there.
            val source = when {
                tab == Tab.Requests -> requests
                archiveOpen -> archived
                else -> threads
            }
            val needle = query.trim()
            // The match ignores case and checks the display name, username or last message
            // preview. For example, the query "  al " is trimmed to "al" and matches "Alma".
            return if (needle.isEmpty()) source else source.filter {
                it.user.display_name.contains(needle, true) || it.user.username.contains(needle, true) ||
                    (it.last_message?.preview ?: "").contains(needle, true)
            }
        }

    private var pollJob: Job? = null
    private var searchJob: Job? = null
    // Set when the list was painted from the phone cache; the network-error
    // toast is then suppressed while nothing was refreshed so far.
    private var shownFromPhone = false

    fun onQuery(value: String) {
        query = value
        searchJob?.cancel()
        val trimmed = value.trim()
        // With fewer than two trimmed characters no request is made, and the old results are
        // cleared. The previous job was already cancelled above.
        if (trimmed.length < 2) {
            people = emptyList()
            searchingPeople = false
            return
        }
        searchJob = viewModelScope.launch {
            // Acts as a debounce: another keystroke within 320 ms cancels this job before
            // searchingPeople is set or the request is sent.
            delay(320)
            searchingPeople = true
            when (val result = container.profileRepository.searchUsers(trimmed)) {
                is ApiResult.Success -> {
                    // Users already shown in the currently filtered visible list are left out of
                    // the people results.
                    val current = visible.map { it.user.id }.toSet()
                    people = result.data.items.filterNot { it.id in current }
                }
                is ApiResult.Failure -> people = emptyList()
            }
            searchingPeople = false
        }
    }

    fun onTab(value: Tab) {
        tab = value
        query = ""
        people = emptyList()
        searchJob?.cancel()
        searchingPeople = false
        // Going back to Chats closes the archive view. The search state is reset on every tab
        // change.
        if (value == Tab.Chats) archiveOpen = false
        refresh()
    }

    fun toggleArchive(open: Boolean) {
        // Repeating the current state does nothing, so the archive is not fetched twice.
        if (archiveOpen == open) return
        archiveOpen = open
        if (open) loadArchived()
    }

    fun load() {
        if (firstLoadDone) refresh() else {
            loading = true
            viewModelScope.launch {
                // Cached snapshots first, so the list can show before the network answers.
                val snaps = container.snapshots
                // Cache only fills lists that are still empty, so data already in memory is never
                // replaced by an older snapshot.
                if (threads.isEmpty()) {
                    snaps.read("threads", DirectThreadsData.serializer())?.let {
                        threads = it.items; archivedCount = it.archived_count
                    }
                }
                if (requests.isEmpty()) {
                    snaps.read("requests", DirectThreadsData.serializer())?.let { requests = it.items }
                }
                // If the cache gave anything, the spinner stops now and shownFromPhone keeps a
                // later network error silent.
                if (threads.isNotEmpty() || requests.isNotEmpty()) {
                    loading = false; shownFromPhone = true
                }
                refresh()
            }
        }
        // Called on every load. startPolling itself ignores the call while a loop is already
        // running.
        startPolling()
    }

    fun refresh() = viewModelScope.launch {
        // Session and epoch are read before the requests, so answers that arrive after a session
        // switch can be spotted. The epoch is handed to each snapshot write.
        val session = container.tokenStore.sessionKey
        val epoch = container.snapshots.epoch
        when (val result = container.directRepository.threads()) {
            is ApiResult.Success -> {
                // Skip results that belong to a session that changed meanwhile.
                if (container.tokenStore.sessionKey == session) {
                    threads = result.data.items
                    archivedCount = result.data.archived_count
                    container.snapshots.write("threads", DirectThreadsData.serializer(), result.data, epoch)
                }
            }
            is ApiResult.Failure -> if (!firstLoadDone && !shownFromPhone) toast = result.message
        }
        // Requests are fetched after threads finish. A failure here is silent and keeps the old
        // list.
        when (val result = container.directRepository.requests()) {
            is ApiResult.Success -> {
                if (container.tokenStore.sessionKey == session) {
                    requests = result.data.items
                    container.snapshots.write("requests", DirectThreadsData.serializer(), result.data, epoch)
                }
            }
            is ApiResult.Failure -> {}
        }
        if (archiveOpen) loadArchived()
        loading = false
        // Set even when both requests failed, so later failures never raise a toast.
        firstLoadDone = true
    }

    private fun loadArchived() = viewModelScope.launch {
        // Archived threads are neither cached nor session-checked. On failure the old list stays.
        when (val result = container.directRepository.threads(archived = true)) {
            is ApiResult.Success -> archived = result.data.items
            is ApiResult.Failure -> {}
        }
    }

    fun clearSearch() {
        query = ""
        people = emptyList()
        searchJob?.cancel()
        searchingPeople = false
    }

    private fun startPolling() {
        // Keeps only one polling loop alive.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            while (true) {
                // The first refresh comes six seconds after start. refresh launches its own job
                // and is not awaited, so a slow refresh can overlap the next one.
                delay(6_000)
                refresh()
            }
        }
    }

    override fun onCleared() {
        pollJob?.cancel()
        searchJob?.cancel()
        super.onCleared()
    }

    /**
     * The server gets the flipped value, and the local copy is flipped the same way before the
     * answer.
     */
    fun togglePin(thread: DirectThread) = mutate(thread.thread_id, pinned = !thread.is_pinned) {
        it.copy(is_pinned = !thread.is_pinned)
    }

    fun toggleMute(thread: DirectThread) = mutate(thread.thread_id, muted = !thread.is_muted) {
        it.copy(is_muted = !thread.is_muted)
    }

    fun toggleUnread(thread: DirectThread) {
        // A thread with no unread messages and no unread flag is marked unread, and the local count
        // becomes 1 until the server list replaces it.
        val unread = thread.unread_count == 0 && !thread.is_unread_flagged
        // Example: unread_count 3 gives unread = false, so the count becomes 0 and the flag is
        // cleared.
        mutate(thread.thread_id, unread = unread) { it.copy(unread_count = if (unread) 1 else 0, is_unread_flagged = unread) }
    }

    fun toggleArchiveOn(thread: DirectThread) = viewModelScope.launch {
        val now = !thread.is_archived
        // The thread leaves both lists whichever way it moves. The refresh below puts it back
        // where the server now keeps it.
        threads = threads.filterNot { it.thread_id == thread.thread_id }
        archived = archived.filterNot { it.thread_id == thread.thread_id }
        // Example: with a count of 0, unarchiving gives -1, which is raised to 0.
        archivedCount = (archivedCount + if (now) 1 else -1).coerceAtLeast(0)
        val result = container.directRepository.flags(thread.thread_id, archived = now)
        if (result is ApiResult.Failure) toast = result.message
        refresh()
        // refresh only launches a job, so this success message is set right away, before the
        // refresh finishes.
        if (result !is ApiResult.Failure) toast = if (now) "گفتگو بایگانی شد." else "از بایگانی خارج شد."
    }

    /** everyone=true deletes the conversation for both sides; false only for the caller. */
    fun deleteThread(thread: DirectThread, everyone: Boolean = false) = viewModelScope.launch {
        // The thread is removed locally before the server answers. The refresh after the toast
        // restores it if the delete failed.
        threads = threads.filterNot { it.thread_id == thread.thread_id }
        archived = archived.filterNot { it.thread_id == thread.thread_id }
        val result = container.directRepository.deleteThread(thread.thread_id, everyone)
        // On failure the server message is shown. Otherwise the success text depends on whether
        // both sides lost the conversation.
        toast = when (result) {
            is ApiResult.Failure -> result.message
            else -> if (everyone) "گفتگو برای هر دو پاک شد." else "گفتگو برای تو پاک شد."
        }
        refresh()
    }

    fun acceptRequest(thread: DirectThread) = viewModelScope.launch {
        // The request is removed locally first. The refresh then shows it in chats, or brings it
        // back to requests if the server still lists it there.
        requests = requests.filterNot { it.thread_id == thread.thread_id }
        val result = container.directRepository.acceptRequest(thread.thread_id)
        toast = if (result is ApiResult.Failure) result.message else "درخواست پذیرفته شد."
        refresh()
    }

    fun declineRequest(thread: DirectThread) = viewModelScope.launch {
        requests = requests.filterNot { it.thread_id == thread.thread_id }
        val result = container.directRepository.declineRequest(thread.thread_id)
        toast = if (result is ApiResult.Failure) result.message else "درخواست حذف شد."
        refresh()
    }

    /** Loads the privacy settings from the user's own profile. */
    fun loadPrivacy() = viewModelScope.launch {
        // If the profile has no privacy object, the current settings stay unchanged.
        when (val result = container.profileRepository.myProfile()) {
            is ApiResult.Success -> result.data.profile.privacy?.let {
                privacy = DirectPrivacy(
                    showOnline = it.show_online_status,
                    onlineVisibility = it.online_visibility,
                    dmPolicy = it.dm_policy,
                    visibility = it.profile_visibility,
                    showFollowLists = it.show_follow_lists,
                    allowReactions = it.allow_reactions,
                )
            }
            is ApiResult.Failure -> {}
        }
    }

    /** Applies the settings locally and sends all of them to the server. */
    fun savePrivacy(next: DirectPrivacy) {
        // Set before the request so the UI shows the choice at once. On failure the server's
        // values are loaded again.
        privacy = next
        viewModelScope.launch {
            val result = container.profileRepository.updatePrivacy(
                PrivacyUpdateRequest(
                    profile_visibility = next.visibility,
                    show_online_status = next.showOnline,
                    online_visibility = next.onlineVisibility,
                    show_follow_lists = next.showFollowLists,
                    allow_reactions = next.allowReactions,
                    dm_policy = next.dmPolicy,
                ),
            )
            if (result is ApiResult.Failure) {
                toast = result.message
                loadPrivacy() // reload the server's settings on failure
            }
        }
    }

    fun loadBlocked() = viewModelScope.launch {
        // Cleared again after the request, whether it succeeded or failed.
        blockedLoading = true
        when (val result = container.profileRepository.blocked()) {
            is ApiResult.Success -> blocked = result.data.items
            is ApiResult.Failure -> {}
        }
        blockedLoading = false
    }

    fun unblock(user: UserCardDto) = viewModelScope.launch {
        // The user is removed locally before toggleBlock answers. The reload below brings the
        // server's list back either way.
        blocked = blocked.filterNot { it.id == user.id }
        val result = container.profileRepository.toggleBlock(user.id)
        toast = if (result is ApiResult.Failure) result.message else "رفع مسدودی انجام شد."
        loadBlocked()
    }

    private fun mutate(
        threadId: Int,
        pinned: Boolean? = null,
        muted: Boolean? = null,
        unread: Boolean? = null,
        apply: (DirectThread) -> DirectThread,
    ) = viewModelScope.launch {
        // The thread list is sorted again with pinned threads first, then by last_message_at,
        // newest first. This lets a pin or unpin move the row right away. The archived list keeps
        // its order.
        threads = threads.map { if (it.thread_id == threadId) apply(it) else it }
            .sortedWith(compareByDescending<DirectThread> { it.is_pinned }.thenByDescending { it.last_message_at })
        archived = archived.map { if (it.thread_id == threadId) apply(it) else it }
        // Only the flags given as non-null come from the caller. Each toggle sets exactly one of
        // them.
        val result = container.directRepository.flags(threadId, pinned = pinned, muted = muted, unread = unread)
        if (result is ApiResult.Failure) {
            toast = result.message
            // A failure restores the server state by refreshing. Success does not refresh, and the
            // next poll replaces the local edit.
            refresh()
        }
    }
}
