package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.DiscoverUser
import co.lorrenor.app.data.OnlineUser
import co.lorrenor.app.data.UserCardDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// State for the People screen: a discover list with a follow toggle per row,
// a search-people box, and the list of users currently online.
class PeopleViewModel(private val container: AppContainer) : ViewModel() {
    var people by mutableStateOf<List<DiscoverUser>>(emptyList()); private set
    var online by mutableStateOf<List<OnlineUser>>(emptyList()); private set
    var loading by mutableStateOf(false); private set

    var query by mutableStateOf(""); private set
    var searching by mutableStateOf(false); private set
    var searchResults by mutableStateOf<List<UserCardDto>>(emptyList()); private set

    /**
     * Left writable so the UI can clear it once shown.
     */
    var toast by mutableStateOf<String?>(null)

    private var loaded = false
    private var searchJob: Job? = null

    // Refreshes the online list; on failure the previous list is kept.
    fun refreshOnline() = viewModelScope.launch {
        (container.profileRepository.onlineUsers() as? ApiResult.Success)?.let { online = it.data.users }
    }

    fun load() {
        if (loaded) return
        // Set before the launch so repeated calls while the request runs do not fetch twice. A
        // failure resets it so a later load retries.
        loaded = true
        viewModelScope.launch {
            loading = true
            when (val r = container.profileRepository.discover()) {
                is ApiResult.Success -> people = r.data.items
                is ApiResult.Failure -> { loaded = false; toast = r.message }
            }
            loading = false
        }
    }

    fun onQuery(q: String) {
        query = q
        searchJob?.cancel()
        val term = q.trim()
        // A cancelled job never reaches its own reset of searching, so this branch clears it
        // itself. Terms under 2 characters never reach the server.
        if (term.length < 2) { searchResults = emptyList(); searching = false; return }
        searchJob = viewModelScope.launch {
            searching = true
            // Debounce: a keystroke within 320 ms cancels this job during the delay, so only the
            // last term is sent and stale results cannot overwrite newer ones.
            delay(320)
            (container.profileRepository.searchUsers(term) as? ApiResult.Success)?.let { searchResults = it.data.items }
            searching = false
        }
    }

    // Optimistic toggle: update the row immediately, then reconcile with the server's
    // follow status, or revert to the original row on failure.
    fun toggleFollow(u: DiscoverUser) {
        // Not followed yet: mark as requested until the server answers; otherwise clear both flags.
        val optimistic = if (u.follow_state == "none") u.copy(follow_requested = true)
            else u.copy(is_following = false, follow_requested = false)
        people = people.map { if (it.id == u.id) optimistic else it }

        viewModelScope.launch {
            when (val r = container.profileRepository.follow(u.id)) {
                is ApiResult.Success -> people = people.map {
                    // Maps the current list, not the snapshot, so rows changed while the request
                    // ran are kept.
                    if (it.id != u.id) it else it.copy(
                        is_following = r.data.follow_status == "accepted",
                        follow_requested = r.data.follow_status == "pending",
                    )
                }
                is ApiResult.Failure -> { people = people.map { if (it.id == u.id) u else it }; toast = r.message }
            }
        }
    }
}
