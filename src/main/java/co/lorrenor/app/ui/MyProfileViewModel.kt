package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.ContinueItem
import co.lorrenor.app.data.InterestItem
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.data.MyListsData
import co.lorrenor.app.data.MyNoteItem
import co.lorrenor.app.data.ProfileComment
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.data.ProfileListCard
import co.lorrenor.app.data.ProfileListDetail
import co.lorrenor.app.data.ProfileResponse
import co.lorrenor.app.data.UserCardDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MyProfileViewModel(private val container: AppContainer) : ViewModel() {

    var profile by mutableStateOf<ProfileDto?>(null)
        private set
    var lists by mutableStateOf<List<ProfileListCard>>(emptyList())
        private set
    var openedList by mutableStateOf<ProfileListDetail?>(null)
        private set
    var listLoading by mutableStateOf(false)
        private set
    var followUsers by mutableStateOf<List<UserCardDto>>(emptyList())
        private set
    var followLoading by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    var toast by mutableStateOf<String?>(null)
    var loadFailed by mutableStateOf(false)
        private set

    /**
     * Fills profile and lists from the snapshot store while they are still empty, then replaces
     * both from the network. The two requests are independent: a failed lists request keeps
     * whatever lists are already shown.
     */
    fun load() {
        viewModelScope.launch {
            loadFailed = false
            val store = container.snapshots
            // Show the cached snapshots first, before the network answers.
            if (profile == null) {
                store.read("profile", ProfileResponse.serializer())
                    ?.let { profile = it.profile }
            }
            if (lists.isEmpty()) {
                store.read("my-lists", MyListsData.serializer())
                    ?.let { lists = it.items }
            }
            // The epoch is captured before the requests and passed along with each write.
            val gen = store.epoch
            when (val result = container.profileRepository.myProfile()) {
                is ApiResult.Success -> {
                    profile = result.data.profile
                    store.write("profile", ProfileResponse.serializer(), result.data, gen)
                }
                is ApiResult.Failure -> loadFailed = profile == null
            }
            (container.contentRepository.myLists() as? ApiResult.Success)?.let {
                lists = it.data.items
                store.write("my-lists", MyListsData.serializer(), it.data, gen)
            }
        }
    }

    /**
     * Any kind other than "followers" loads the following list. Old cards are cleared first so the
     * other kind's users never show here; a failed request leaves the list empty.
     */
    fun loadFollowList(kind: String) {
        followJob?.cancel()
        followJob = viewModelScope.launch {
            followLoading = true
            followUsers = emptyList()
            (if (kind == "followers") container.profileRepository.followers()
            else container.profileRepository.following())
                .let { if (it is ApiResult.Success) followUsers = it.data.items }
            followLoading = false
        }
    }

    fun removeFollower(userId: Int) = viewModelScope.launch {
        // Optimistic: the card leaves at once; the profile is reloaded afterwards.
        followUsers = followUsers.filterNot { it.id == userId }
        val removed = container.profileRepository.removeFollower(userId)
        // Any result that is not a Failure shows the success text; load() then refreshes the
        // profile and lists.
        toast = (removed as? ApiResult.Failure)?.message ?: "دنبال‌کننده حذف شد."
        load()
    }

    fun unfollow(userId: Int) = viewModelScope.launch {
        // Optimistic: the card leaves at once; the follow endpoint toggles the relation off.
        followUsers = followUsers.filterNot { it.id == userId }
        val toggled = container.profileRepository.follow(userId)
        toast = (toggled as? ApiResult.Failure)?.message ?: "لغو دنبال‌کردن انجام شد."
        load()
    }

    /**
     * Shows a detail built from the card at once, so the title and count appear before the items;
     * if the fetch fails, that placeholder stays open with no items.
     */
    fun openList(card: ProfileListCard) {
        viewModelScope.launch {
            openedList = ProfileListDetail(id = card.id, title = card.title, visibility = card.visibility, item_count = card.item_count)
            listLoading = true
            (container.contentRepository.listDetail(card.id) as? ApiResult.Success)
                ?.let { if (openedList?.id == card.id) openedList = it.data.list }
            listLoading = false
        }
    }

    fun closeList() { openedList = null }

    /** The list the add sheet is open for. */
    var addTarget by mutableStateOf<ProfileListDetail?>(null)
        private set
    /** Debounced film search for adding into [addTarget] (via [addSearchJob]). */
    var addQuery by mutableStateOf("")
        private set
    var addResults by mutableStateOf<List<MovieCard>>(emptyList())
        private set
    var addSearching by mutableStateOf(false)
        private set
    /** True once a result set has landed for the current query — the screen
     *  shows an empty-results state only then. */
    var addSearched by mutableStateOf(false)
        private set
    /** True when the last response in this query session was a failure, so a
     *  failed search is not shown as an empty one. */
    var addSearchFailed by mutableStateOf(false)
        private set
    /** Debounced interest search. */
    private var searchJob: Job? = null
    /** Debounced film search of the add sheet. */
    private var addSearchJob: Job? = null
    private var usernameJob: Job? = null
    private var followJob: Job? = null
    /** Load-once gates for the comments and interests tabs. */
    private var commentsLoaded = false
    private var interestsLoaded = false

    /** Movie ids currently being added (spam-tap guard). */
    var addPending by mutableStateOf<Set<Int>>(emptySet())
        private set

    /** Opens the add sheet from a list card at once, then fetches the full detail and merges it:
     *  the fetched items first, then any the sheet already had that the fetch did not return. */
    fun startAdding(card: ProfileListCard) {
        openAdd(ProfileListDetail(
            id = card.id,
            title = card.title,
            description = card.description,
            visibility = card.visibility,
            item_count = card.item_count,
        ))
        viewModelScope.launch {
            val fresh = (container.contentRepository.listDetail(card.id) as? ApiResult.Success)
                ?.data?.list ?: return@launch
            // The sheet may have been closed or switched to another list while the detail loaded;
            // only the same list is merged.
            val keep = addTarget
            if (keep?.id != card.id) return@launch
            val have = fresh.items.map { it.id }.toSet()
            // Films added during the fetch are kept. Example: the fetch returns [1, 2, 3] with
            // count 3 while the sheet holds [1, 7] with count 4; the result is [1, 2, 3, 7] with
            // count 4.
            addTarget = keep.copy(
                item_count = maxOf(fresh.item_count, keep.item_count),
                items = fresh.items + keep.items.filterNot { it.id in have },
            )
        }
    }

    /** Opens the add sheet for an already-loaded list detail. */
    fun startAdding(detail: ProfileListDetail) { openAdd(detail) }

    /**
     * Resets every per-session field, including the pending set and addedAny, so nothing from a
     * previous sheet carries over.
     */
    private fun openAdd(target: ProfileListDetail) {
        addSearchJob?.cancel()
        addTarget = target
        addQuery = ""
        addResults = emptyList()
        addSearching = false
        addSearched = false
        addSearchFailed = false
        addPending = emptySet()
        addedAny = false
    }

    fun onAddQuery(q: String) {
        addQuery = q
        addSearchJob?.cancel()
        val term = q.trim()
        // Empty-query guard: no request (and no "searched" state) until the
        // query is searchable (≥2 chars after trim).
        if (term.length < 2) {
            addResults = emptyList()
            addSearching = false
            addSearched = false
            addSearchFailed = false
            return
        }
        // Debounced: each new query cancels the previous search.
        addSearchJob = viewModelScope.launch {
            addSearching = true
            // The wait sits inside the job, so a new keystroke within 320 ms cancels it before any
            // request is sent.
            delay(320)
            when (val r = container.contentRepository.search(term)) {
                is ApiResult.Success -> {
                    addResults = r.data.items
                    addSearchFailed = false
                }
                is ApiResult.Failure -> {
                    // Flagged so the screen does not show it as an empty result.
                    addResults = emptyList()
                    addSearchFailed = true
                }
            }
            addSearching = false
            addSearched = true
        }
    }

    /**
     * Adds a film to an owned list. The count returned by the add is used for the
     * add sheet, the list overview and the open detail; when it is missing the
     * known count is incremented instead.
     */
    fun addFilm(movie: MovieCard) {
        val target = addTarget ?: return
        val listId = target.id
        // Ids of zero or below are ignored, and a film already in flight is not sent twice.
        if (movie.id <= 0 || movie.id in addPending) return
        // Already in the list: nothing to add.
        if (target.items.any { it.id == movie.id }) return
        addPending = addPending + movie.id
        viewModelScope.launch {
            val result = container.contentRepository.addToList(listId, movie.id)
            // Cleared before the branch so a failed add can be retried at once.
            addPending = addPending - movie.id
            when (result) {
                is ApiResult.Success -> {
                    // Read after the request, since the sheet may have changed while it ran;
                    // target is the fallback when the sheet is closed.
                    val detail = addTarget
                    // Example: the sheet knows 4 films and the response carries item_count 0, so 5
                    // is used; a response of 6 is used as is.
                    val authoritative = result.data.item_count.takeIf { it > 0 }
                        ?: ((detail?.takeIf { it.id == listId }?.item_count ?: target.item_count) + 1)
                    // Only a success for the list still open may touch per-open state.
                    if (detail?.id == listId) {
                        addedAny = true
                        if (detail.items.none { it.id == movie.id }) {
                            addTarget = detail.copy(item_count = authoritative, items = detail.items + movie)
                        }
                    }
                    // The overview card is updated whether or not the sheet is still open.
                    lists = lists.map { if (it.id == listId) it.copy(item_count = authoritative) else it }
                    // The open detail is patched only when it shows this list and lacks the film;
                    // otherwise it is left unchanged.
                    openedList = openedList?.takeIf { it.id == listId && it.items.none { i -> i.id == movie.id } }
                        ?.let { it.copy(item_count = authoritative, items = it.items + movie) } ?: openedList
                    // The sheet was closed or switched meanwhile: reconcile this list now.
                    if (detail?.id != listId) refreshAfterAdding(listId)
                }
                // No toast for success: the sheet shows the movie check as the confirmation.
                is ApiResult.Failure -> toast = result.message
            }
        }
    }

    /** Set once a film was added in the current add session; closing the sheet then refreshes. */
    private var addedAny = false

    fun stopAdding() {
        // Returns when no sheet is open, so a second close never triggers another refresh. The
        // target is captured before it is cleared, for the refresh below.
        val closing = addTarget ?: return
        addSearchJob?.cancel()
        addTarget = null
        addQuery = ""
        addResults = emptyList()
        addSearching = false
        addSearched = false
        // Clear the failure flag so the next open starts from a clean state.
        addSearchFailed = false
        // The one close-time refresh — reconcile the CLOSED list, not whichever one is open by now.
        if (addedAny) {
            addedAny = false
            refreshAfterAdding(closing.id)
        }
    }

    /** Silent reconcile for one list: overview totals for every card, detail only if it is still
     *  the list being shown. */
    private fun refreshAfterAdding(listId: Int) {
        viewModelScope.launch {
            (container.contentRepository.myLists() as? ApiResult.Success)?.let { lists = it.data.items }
            // openedList is checked before and after the detail request, because the user may
            // close or switch lists while it runs.
            openedList?.takeIf { it.id == listId } ?: return@launch
            (container.contentRepository.listDetail(listId) as? ApiResult.Success)
                ?.let { if (openedList?.id == listId) openedList = it.data.list }
        }
    }

    var history by mutableStateOf<List<ContinueItem>>(emptyList())
        private set
    var historyLoading by mutableStateOf(false)
        private set
    private var historyLoaded = false
    var notes by mutableStateOf<List<MyNoteItem>>(emptyList())
        private set
    var notesLoading by mutableStateOf(false)
        private set
    private var notesLoaded = false
    var wishlist by mutableStateOf<List<MovieCard>>(emptyList())
        private set
    var wishlistLoading by mutableStateOf(false)
        private set
    private var wishlistLoaded = false
    var comments by mutableStateOf<List<ProfileComment>>(emptyList())
        private set
    var commentsLoading by mutableStateOf(false)
        private set
    /** Avatar or cover upload in flight. */
    var avatarSaving by mutableStateOf(false)
        private set

    /** The genre/actor/director interests. */
    var interestGenres by mutableStateOf<List<InterestItem>>(emptyList())
        private set
    var interestActors by mutableStateOf<List<InterestItem>>(emptyList())
        private set
    var interestDirectors by mutableStateOf<List<InterestItem>>(emptyList())
        private set
    /** Search-to-add results for the active interest group. */
    var interestSearch by mutableStateOf<List<InterestItem>>(emptyList())
        private set
    var interestSearching by mutableStateOf(false)
        private set

    /**
     * The flag is set before the request and never cleared, so this tab load, like notes,
     * wishlist, comments and interests, runs at most once per view model, even when it fails.
     */
    fun loadHistory() {
        if (historyLoaded) return
        historyLoaded = true
        viewModelScope.launch {
            historyLoading = true
            (container.contentRepository.continueWatching() as? ApiResult.Success)
                ?.let { history = it.data.items }
            historyLoading = false
        }
    }

    fun loadNotes() {
        if (notesLoaded) return
        notesLoaded = true
        viewModelScope.launch {
            notesLoading = true
            (container.contentRepository.myNotes() as? ApiResult.Success)
                ?.let { notes = it.data.items }
            notesLoading = false
        }
    }

    fun loadWishlist() {
        if (wishlistLoaded) return
        wishlistLoaded = true
        viewModelScope.launch {
            wishlistLoading = true
            (container.contentRepository.myWishlist() as? ApiResult.Success)
                ?.let { wishlist = it.data.items }
            wishlistLoading = false
        }
    }

    fun loadComments() {
        if (commentsLoaded) return
        commentsLoaded = true
        viewModelScope.launch {
            commentsLoading = true
            (container.profileRepository.comments() as? ApiResult.Success)
                ?.let { comments = it.data.items }
            commentsLoading = false
        }
    }

    fun createList(title: String) {
        viewModelScope.launch {
            when (val r = container.contentRepository.createList(title)) {
                // Prepend the created list.
                is ApiResult.Success -> {
                    lists = listOf(r.data.list) + lists
                    toast = "لیست ساخته شد."
                }
                is ApiResult.Failure -> toast = r.message
            }
        }
    }

    fun deleteList(card: ProfileListCard) {
        // Snapshot for the rollback: a failed delete restores the whole previous list.
        val prev = lists
        lists = lists.filterNot { it.id == card.id }
        viewModelScope.launch {
            when (val r = container.contentRepository.deleteList(card.id)) {
                is ApiResult.Success -> toast = "لیست حذف شد."
                is ApiResult.Failure -> { lists = prev; toast = r.message }
            }
        }
    }

    /**
     * Local state changes only after the server accepts; the trimmed title and the visibility
     * come from the arguments, not the response.
     */
    fun renameList(id: Int, title: String, visibility: String) = viewModelScope.launch {
        val t = title.trim()
        // A blank or all-space title sends no request and shows no toast.
        if (t.isEmpty()) return@launch
        when (container.contentRepository.updateList(id, t, visibility)) {
            is ApiResult.Success -> {
                // Local state changes only after the server accepts; openedList is kept in step.
                lists = lists.map { if (it.id == id) it.copy(title = t, visibility = visibility) else it }
                openedList?.let { if (it.id == id) openedList = it.copy(title = t, visibility = visibility) }
                toast = "لیست به\u200cروزرسانی شد."
            }
            is ApiResult.Failure -> toast = "ذخیره تغییرات انجام نشد."
        }
    }

    /** Removes one film from a list the user owns; the open
     *  detail and the count are patched locally on success. */
    fun removeFromList(listId: Int, movieId: Int) = viewModelScope.launch {
        // Nothing changes until the removal succeeds. Counts are clamped, so a count already at 0
        // stays 0.
        when (container.contentRepository.removeFromList(listId, movieId)) {
            is ApiResult.Success -> {
                openedList?.takeIf { it.id == listId }?.let {
                    openedList = it.copy(
                        item_count = (it.item_count - 1).coerceAtLeast(0),
                        items = it.items.filterNot { m -> m.id == movieId },
                    )
                }
                lists = lists.map { if (it.id == listId) it.copy(item_count = (it.item_count - 1).coerceAtLeast(0)) else it }
            }
            is ApiResult.Failure -> toast = "حذف فیلم از لیست انجام نشد."
        }
    }

    fun saveProfile(displayName: String, bio: String, gender: String, birthdate: String, username: String, onDone: () -> Unit) {
        viewModelScope.launch {
            saving = true
            val r = container.profileRepository.updateProfile(displayName, bio, gender, birthdate, username)
            // Cleared before the branch, so onDone runs with the spinner already stopped.
            saving = false
            when (r) {
                is ApiResult.Success -> { profile = r.data.profile; toast = "پروفایل به‌روزرسانی شد."; onDone() }
                is ApiResult.Failure -> toast = r.message
            }
        }
    }

    /** Saves the account avatar from a data url, then shows the returned avatar_url. */
    fun saveAvatar(dataUrl: String, onDone: () -> Unit) {
        viewModelScope.launch {
            // Avatar and cover uploads share this flag.
            avatarSaving = true
            val r = container.profileRepository.saveAvatar(dataUrl)
            avatarSaving = false
            when (r) {
                is ApiResult.Success -> {
                    // Has no effect while profile is still null; the same holds for the avatar and
                    // cover deletes below.
                    profile = profile?.copy(avatar_url = r.data.avatar_url)
                    toast = "تصویر پروفایل به‌روزرسانی شد."
                    onDone()
                }
                is ApiResult.Failure -> toast = r.message
            }
        }
    }

    fun deleteAvatar() {
        viewModelScope.launch {
            when (val r = container.profileRepository.deleteAvatar()) {
                is ApiResult.Success -> {
                    profile = profile?.copy(avatar_url = r.data.avatar_url)
                    toast = "تصویر پروفایل حذف شد."
                }
                is ApiResult.Failure -> toast = r.message
            }
        }
    }

    /** Saves the account cover, then shows the returned cover_url. */
    fun saveCover(dataUrl: String, onDone: () -> Unit) {
        viewModelScope.launch {
            avatarSaving = true
            val r = container.profileRepository.saveCover(dataUrl)
            avatarSaving = false
            when (r) {
                is ApiResult.Success -> {
                    profile = profile?.copy(cover_url = r.data.cover_url)
                    toast = "کاور پروفایل به‌روزرسانی شد."
                    onDone()
                }
                is ApiResult.Failure -> toast = r.message
            }
        }
    }

    fun deleteCover() {
        viewModelScope.launch {
            when (val r = container.profileRepository.deleteCover()) {
                is ApiResult.Success -> {
                    profile = profile?.copy(cover_url = r.data.cover_url)
                    toast = "کاور پروفایل حذف شد."
                }
                is ApiResult.Failure -> toast = r.message
            }
        }
    }

    /**
     * Unlike the other tabs this load has no loading flag; a failure leaves all three rails empty.
     */
    fun loadInterests() {
        if (interestsLoaded) return
        interestsLoaded = true
        viewModelScope.launch {
            when (val r = container.profileRepository.interests()) {
                is ApiResult.Success -> {
                    interestGenres = r.data.genre
                    interestActors = r.data.actor
                    interestDirectors = r.data.director
                }
                is ApiResult.Failure -> Unit // quiet: the rail stays empty
            }
        }
    }

    /** `type` is genre/actor/director. Debounced. */
    fun searchInterests(type: String, q: String) {
        // The trimmed query is used for both the length check and the request. A failed search
        // keeps the previous results on screen.
        searchJob?.cancel()
        if (q.trim().length < 2) {
            interestSearch = emptyList()
            interestSearching = false
            return
        }
        searchJob = viewModelScope.launch {
            interestSearching = true
            delay(300)
            when (val r = container.profileRepository.searchInterests(type, q.trim())) {
                is ApiResult.Success -> interestSearch = r.data.items
                is ApiResult.Failure -> Unit
            }
            interestSearching = false
        }
    }

    fun clearInterestSearch() {
        searchJob?.cancel()
        interestSearch = emptyList()
        interestSearching = false
    }

    /**
     * Types other than genre, actor or director are never reported as selected.
     */
    fun isSelected(item: InterestItem): Boolean = when (item.type) {
        "genre" -> interestGenres.any { it.id == item.id }
        "actor" -> interestActors.any { it.id == item.id }
        "director" -> interestDirectors.any { it.id == item.id }
        else -> false
    }

    /** Adds or removes one interest and persists it. Optimistic — the rail
     *  updates at once — but a failed persist reverts the edit and reports it. */
    fun toggleInterest(item: InterestItem) {
        // edit is its own inverse: applying it twice restores the original membership, which the
        // rollback below relies on.
        fun edit(list: List<InterestItem>) =
            if (list.any { it.id == item.id }) list.filterNot { it.id == item.id } else list + item.copy()
        // An unknown type changes no rail, but the request is still sent.
        when (item.type) {
            "genre" -> interestGenres = edit(interestGenres)
            "actor" -> interestActors = edit(interestActors)
            "director" -> interestDirectors = edit(interestDirectors)
        }
        viewModelScope.launch {
            when (container.profileRepository.toggleInterest(item.type, item.id)) {
                is ApiResult.Success -> Unit
                // The server did not accept the toggle — undo exactly that.
                is ApiResult.Failure -> {
                    when (item.type) {
                        "genre" -> interestGenres = edit(interestGenres)
                        "actor" -> interestActors = edit(interestActors)
                        "director" -> interestDirectors = edit(interestDirectors)
                    }
                    toast = "ثبت علاقه‌مندی انجام نشد."
                }
            }
        }
    }

    /** Username availability; the current name itself is not checked. */
    var usernameState by mutableStateOf<UsernameState?>(null)
        private set

    fun checkUsername(u: String, current: String) {
        usernameJob?.cancel()
        // Compared case-insensitively; the candidate is trimmed but current is only lowercased.
        val candidate = u.trim().lowercase()
        if (candidate == current.lowercase()) {
            usernameState = null
            return
        }
        usernameJob = viewModelScope.launch {
            usernameState = UsernameState(checking = true, ok = false, message = "")
            // Typing again within 400 ms cancels this job before the request goes out.
            delay(400)
            usernameState = when (val result = container.profileRepository.usernameAvailable(candidate)) {
                is ApiResult.Success -> UsernameState(
                    checking = false,
                    ok = result.data.valid && result.data.available,
                    message = result.message,
                )
                is ApiResult.Failure -> UsernameState(checking = false, ok = false, message = result.message)
            }
        }
    }
}
