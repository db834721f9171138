/*
 * Holds the Compose-observable state for viewing another user's profile. This covers the profile
 * itself, its public lists, an opened list sheet, the followers/following sheet, gift plans, a
 * film picker and a reaction picker. load must succeed first: most actions read the profile from a
 * Ready state and return silently otherwise. Every network call runs in viewModelScope through
 * repositories on the AppContainer, and results are written back into these state properties, with
 * short messages going to toast. List likes are painted optimistically and rolled back on failure.
 * likeBusy and busyMovie drop repeat taps while a request is in flight.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.data.ProfileListCard
import co.lorrenor.app.data.ProfileListDetail
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.data.UserCardDto
import co.lorrenor.app.data.WpTitleItem
import kotlinx.coroutines.launch

class UserProfileViewModel(private val container: AppContainer) : ViewModel() {
    var state: UserProfileState by mutableStateOf(UserProfileState.Loading)
        private set
    /** Public lists of the opened profile, loaded alongside it. */
    var lists: List<ProfileListCard> by mutableStateOf(emptyList())
        private set
    /**
     * Unlike the other properties, toast has a public setter, so the screen can clear it once
     * shown.
     */
    var toast: String? by mutableStateOf(null)
    var giftOpen: Boolean by mutableStateOf(false)
        private set
    var plans: List<SubscriptionPlan> by mutableStateOf(emptyList())
        private set
    var plansLoading: Boolean by mutableStateOf(false)
        private set
    fun openGift() {
        giftOpen = true
        // Plans are fetched at most once at a time and only while empty; a failed fetch leaves
        // plans empty, so the next openGift tries again.
        if (plans.isEmpty() && !plansLoading) {
            viewModelScope.launch {
                // viewModelScope runs on the main dispatcher immediately, so plansLoading is
                // already true before the first suspension and a second quick tap sees it.
                plansLoading = true
                val res = container.streamRepository.plans()
                if (res is ApiResult.Success) plans = res.data.plans
                plansLoading = false
            }
        }
    }
    fun closeGift() { giftOpen = false }

    // Followers / following sheet of the opened profile.
    var peopleSheet: String? by mutableStateOf(null) // "followers" | "following" | null
        private set
    var people: List<UserCardDto> by mutableStateOf(emptyList())
        private set
    var peopleLoading: Boolean by mutableStateOf(false)
        private set

    /** The opened public list sheet (loaded on tap; null = closed). */
    var openedList: ProfileListDetail? by mutableStateOf(null)
        private set
    var listLoading: Boolean by mutableStateOf(false)
        private set
    /** Ids with a like request in flight — a fast double tap must not
     *  fire two opposite toggles and land the surface back unliked. */
    private val likeBusy = mutableSetOf<Int>()

    /** Like/unlike another user's public list. The opened sheet and every
     *  card tile reflect the state instantly. */
    fun toggleListLike(listId: Int) {
        // Ignore re-taps while this list's request is in flight — otherwise a
        // fast double tap fires two opposite toggles and ends unliked.
        if (!likeBusy.add(listId)) return
        // The card tile takes priority over the opened sheet as the source of the current state.
        // If neither holds the id, the list is treated as unliked with zero likes.
        val card = lists.firstOrNull { it.id == listId }
        val opened = openedList?.takeIf { it.id == listId }
        val wasLiked = card?.is_liked ?: opened?.is_liked ?: false
        val prevCount = card?.like_count ?: opened?.like_count ?: 0
        // For example, a liked list with 5 likes paints unliked with 4, and an unliked one with 0
        // paints liked with 1; coerceAtLeast keeps a liked count of 0 from showing -1.
        val optimistic = (prevCount + if (wasLiked) -1 else 1).coerceAtLeast(0)
        paintListLike(listId, !wasLiked, optimistic)
        viewModelScope.launch {
            when (val res = container.contentRepository.likeList(listId)) {
                is ApiResult.Success -> {
                    // The server's active flag and count replace the optimistic values, correcting
                    // any drift.
                    paintListLike(listId, res.data.active, res.data.like_count)
                    toast = res.message.ifBlank { if (res.data.active) "لایک شد." else "لایک برداشته شد." }
                }
                is ApiResult.Failure -> {
                    // Roll back the optimistic toggle painted above.
                    paintListLike(listId, wasLiked, prevCount)
                    toast = res.message.ifBlank { "لایک ثبت نشد." }
                }
            }
            // Released after either branch, so the next tap on this list is accepted again.
            likeBusy.remove(listId)
        }
    }

    /**
     * Writes the like state to both surfaces. lists is replaced with a mapped copy rather than
     * mutated, so the state holder sees a new value; the sheet is touched only when it shows the
     * same id.
     */
    private fun paintListLike(listId: Int, liked: Boolean, count: Int) {
        lists = lists.map {
            if (it.id == listId) it.copy(is_liked = liked, like_count = count) else it
        }
        val opened = openedList
        if (opened != null && opened.id == listId) {
            openedList = opened.copy(is_liked = liked, like_count = count)
        }
    }

    fun openList(card: ProfileListCard) {
        // Open a lightweight sheet immediately, then fill it from the server.
        viewModelScope.launch {
            // Placeholder built from the card so the sheet has a title and counts before the
            // detail arrives.
            openedList = ProfileListDetail(
                id = card.id, title = card.title,
                visibility = card.visibility, item_count = card.item_count,
                like_count = card.like_count, is_liked = card.is_liked,
            )
            listLoading = true
            val res = container.contentRepository.listDetail(card.id)
            // The id check drops a response for a list that was closed or replaced by another
            // while the request was running.
            if (res is ApiResult.Success && openedList?.id == card.id) openedList = res.data.list
            listLoading = false
        }
    }
    fun closeList() { openedList = null }
    /**
     * Counts only the lists loaded into memory.
     */
    val listCount: Int get() = lists.size

    /**
     * Falls back to the username when the display name is blank.
     */
    private fun nameOf(p: ProfileDto): String = p.display_name.ifBlank { p.username }

    /** Mode of the open film picker; null when closed. */
    var filmPicker: String? by mutableStateOf(null)
        private set

    // Guards the two film actions against a double tap firing the same
    // suggestion/room twice before the first call lands.
    var busyMovie: Int by mutableStateOf(0)
        private set

    fun openFilmPicker(mode: String) { filmPicker = mode }
    fun closeFilmPicker() { filmPicker = null }

    /** Reaction picker for sending a reaction to this user. */
    var reactionPickerOpen: Boolean by mutableStateOf(false)
        private set
    fun openReactionPicker() { reactionPickerOpen = true }
    fun closeReactionPicker() { reactionPickerOpen = false }
    /**
     * Closes the picker only when a Ready profile exists; otherwise nothing is sent.
     */
    fun sendReaction(type: String) = viewModelScope.launch {
        val p = (state as? UserProfileState.Ready)?.profile ?: return@launch
        reactionPickerOpen = false
        toast = when (val res = container.profileRepository.sendReaction(p.id, type)) {
            is ApiResult.Success -> "واکنش فرستاده شد."
            is ApiResult.Failure -> res.message.ifBlank { "ارسال انجام نشد. دوباره تلاش کن." }
        }
    }

    /** Recommend a movie to this person as a direct chat message. */
    fun suggestFilm(movieId: Int, title: String) {
        val p = (state as? UserProfileState.Ready)?.profile ?: return
        // Rejects non-positive movie ids as well as any call made while another film action is
        // busy.
        if (busyMovie != 0 || movieId <= 0) return
        busyMovie = movieId
        viewModelScope.launch {
            when (val res =
                container.contentRepository.recommendSend(movieId, p.id, "")) {
                is ApiResult.Success -> {
                    filmPicker = null
                    toast = "«$title» در گفتگو برای ${nameOf(p)} فرستاده شد."
                }
                is ApiResult.Failure -> {
                    toast = res.message.ifBlank { "پیشنهاد فرستاده نشد. دوباره امتحان کن." }
                }
            }
            // Reset after success or failure, so the picker accepts a new pick.
            busyMovie = 0
        }
    }

    /** Invite this person to a fresh watch-together room for `item` and open
     *  it for the host. Carries the exact episode so the invitee lands on the
     *  right part. */
    fun watchTogether(item: WpTitleItem, onRoom: (code: String, invite: String) -> Unit, onNeedsSubscription: () -> Unit) {
        val p = (state as? UserProfileState.Ready)?.profile ?: return
        // Both movie_id and asset_id must be positive; a null episode_id is sent as 0.
        if (busyMovie != 0 || item.movie_id <= 0 || item.asset_id <= 0) return
        busyMovie = item.movie_id
        viewModelScope.launch {
            when (val res = container.watchPartyRepository.watchTogether(
                userId = p.id, movieId = item.movie_id, assetId = item.asset_id,
                episodeId = item.episode_id ?: 0,
            )) {
                is ApiResult.Success -> {
                    val code = res.data.room.room_code
                    // A success without a room code is treated as a failure, and the picker stays
                    // open for another try.
                    if (code.isBlank()) {
                        toast = "ساخت اتاق کامل نشد. دوباره امتحان کن."
                    } else {
                        filmPicker = null
                        val who = res.data.target_name.ifBlank { nameOf(p) }
                        // The invite message depends on whether the invitee has a subscription. It
                        // is handed to onRoom together with the code instead of going to toast.
                        val msg = if (res.data.target_has_stream)
                            "دعوت برای $who رفت؛ همین‌جا منتظرش باش." else
                            "دعوت برای $who رفت؛ اشتراک فعال ندارد و برای آمدن به اتاق لازمش دارد."
                        onRoom(code, msg)
                    }
                }
                is ApiResult.Failure -> {
                    toast = res.message.ifBlank { "دعوت فرستاده نشد. دوباره امتحان کن." }
                    // On this error code the toast is set first, then the picker closes and the
                    // caller is told to show the subscription flow.
                    if (res.code == "SUBSCRIPTION_REQUIRED") {
                        filmPicker = null
                        onNeedsSubscription()
                    }
                }
            }
            busyMovie = 0
        }
    }

    fun load(username: String) = viewModelScope.launch {
        // Resetting to Loading on every call means reloads from toggleFollow and toggleBlock also
        // pass through the loading state.
        state = UserProfileState.Loading
        val result = container.profileRepository.userProfile(username)
        when (result) {
            is ApiResult.Success -> {
                val p = result.data.profile
                state = UserProfileState.Ready(p)
                // Load the public lists whenever the profile is visible.
                if (p.can_view) loadLists(p.id)
            }
            is ApiResult.Failure -> state = UserProfileState.Error(result.message)
        }
    }

    private fun loadLists(userId: Int) = viewModelScope.launch {
        val r = container.profileRepository.userLists(userId)
        // A failure leaves the previous lists in place without a message.
        if (r is ApiResult.Success) lists = r.data.items
    }

    fun toggleFollow() = viewModelScope.launch {
        val st = (state as? UserProfileState.Ready)?.profile ?: return@launch
        when (val r = container.profileRepository.follow(st.id)) {
            is ApiResult.Success -> {
                val status = r.data.follow_status
                // The relationship and counts are patched from the follow response without a full
                // reload. A null relationship stays null.
                state = UserProfileState.Ready(
                    st.copy(
                        relationship = st.relationship?.copy(status),
                        counts = st.counts.copy(r.data.target_followers),
                    ),
                )
                // A follow that just became accepted may reveal a private profile.
                if (status == "accepted" && !st.can_view) load(st.username)
            }
            is ApiResult.Failure -> toast = r.message
        }
    }

    fun toggleBlock() = viewModelScope.launch {
        val st = (state as? UserProfileState.Ready)?.profile ?: return@launch
        // Any non-Failure result counts as done. The profile is reloaded either way, so the shown
        // block state comes from the server.
        toast = when (val r = container.profileRepository.toggleBlock(st.id)) {
            is ApiResult.Failure -> r.message
            else -> "انجام شد."
        }
        load(st.username)
    }

    fun report() = viewModelScope.launch {
        val st = (state as? UserProfileState.Ready)?.profile ?: return@launch
        // The reason is always "other" with context "profile", and on failure the server message
        // is not shown.
        toast = when (container.directRepository.reportUser(st.id, "other", context = "profile")) {
            is ApiResult.Success -> "گزارش برای بررسی ثبت شد."
            is ApiResult.Failure -> "ثبت گزارش انجام نشد. دوباره تلاش کن."
        }
    }

    // ---- followers / following ----

    fun openPeople(kind: String) {
        val st = (state as? UserProfileState.Ready)?.profile ?: return
        peopleSheet = kind
        // Cleared before the fetch so the other tab's people don't flash while loading.
        people = emptyList()
        peopleLoading = true
        viewModelScope.launch {
            val r = if (kind == "followers") container.profileRepository.followers(st.id)
                else container.profileRepository.following(st.id)
            // The result is ignored if the sheet was closed or switched to the other kind
            // meanwhile; a Failure's message goes to toast.
            if (peopleSheet == kind) {
                if (r is ApiResult.Success) people = r.data.items
                else toast = (r as ApiResult.Failure).message
                peopleLoading = false
            }
        }
    }
    fun closePeople() { peopleSheet = null; people = emptyList() }
}
