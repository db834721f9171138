package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.CommentItem
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.MovieDetailData
import co.lorrenor.app.data.MovieUserList
import co.lorrenor.app.data.PersonRef
import co.lorrenor.app.data.ProfileListCard
import co.lorrenor.app.data.ProfileListDetail
import co.lorrenor.app.data.FriendItem
import co.lorrenor.app.data.SnapshotStore
import co.lorrenor.app.feature.detail.PersonFolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** What the detail screen shows: a spinner, the loaded title, or a failure with its message. */
sealed interface DetailUiState {
    data object Loading : DetailUiState
    data class Ready(val movie: MovieDetail) : DetailUiState
    data class Error(val message: String) : DetailUiState
}

class MovieDetailViewModel(private val container: AppContainer) : ViewModel() {

    var state by mutableStateOf<DetailUiState>(DetailUiState.Loading)
        private set

    /** Current user's own rating (0 = not rated). */
    var myRating by mutableStateOf(0)
        private set

    /** Community average rating across all users, independent of mine. */
    var avgRating by mutableStateOf<Double?>(null)
        private set
    var ratingCount by mutableStateOf(0)
        private set

    /** Reactions and comments for the open title. */
    var comments by mutableStateOf<List<co.lorrenor.app.data.CommentItem>>(emptyList())
        private set
    var commentNotice by mutableStateOf("")
    /** Lists this title already sits in. */
    var userLists by mutableStateOf<List<MovieUserList>>(emptyList())
        private set
    private val likeBusy = mutableSetOf<Int>()

    /** The current user's private note on this title. */
    var note by mutableStateOf("")
        private set
    var noteStatus by mutableStateOf("")
        private set
    private var noteJob: Job? = null

    /** Friends to recommend to, and the user's own lists for the add sheet. */
    var friends by mutableStateOf<List<FriendItem>>(emptyList())
        private set
    var myLists by mutableStateOf<List<ProfileListCard>>(emptyList())
        private set
    /** One-shot status message from actions. */
    var actionMessage by mutableStateOf("")

    /** The curated list currently being opened from this title's item lists. */
    var openedList by mutableStateOf<co.lorrenor.app.data.ProfileListDetail?>(null)
        private set
    var listLoading by mutableStateOf(false)
        private set

    /** One-shot toast for action results. */
    var toast by mutableStateOf<String?>(null)

    /** A person (actor) opened as a temporary folder over the detail
     *  screen; closing it clears this. */
    var openedPerson by mutableStateOf<PersonFolder?>(null)
        private set

    /** True while an episode request is in flight. */
    var requestBusy by mutableStateOf(false)
        private set

    fun openPerson(kind: String, person: PersonRef, fromMovieId: Int) {
        // only people with more works open a folder
        if (!person.hasMore) return
        val folder = PersonFolder(
            kind = kind,
            person = person,
            currentId = fromMovieId,
        )
        openedPerson = folder
        viewModelScope.launch {
            val r = container.contentRepository.personWorks(kind, person.id, fromMovieId)
            // drop the answer if the folder was closed or replaced
            // while this one was in flight
            val at = openedPerson
            // A folder for a different person or kind, or a closed folder, discards this response.
            // The origin movie is not compared.
            if (at == null || at.kind != kind || at.person.id != person.id) return@launch
            openedPerson = if (r is ApiResult.Success) folder.copy(
                loading = false,
                person = person.copy(
                    works = r.data.person.works.takeIf { it > 0 } ?: person.works
                ),
                items = r.data.items
            ) else folder.copy(loading = false, failed = true)
        }
    }

    /** Retry a failed folder load. */
    fun retryPerson() {
        val f = openedPerson ?: return
        // Falls back to 0 when the detail is not Ready.
        val origin = (state as? DetailUiState.Ready)?.movie?.id ?: 0
        openedPerson = null
        openPerson(f.kind, f.person, origin)
    }

    fun closePerson() { openedPerson = null }

    /** Open a curated list full-screen from this title. */
    fun openUserList(list: co.lorrenor.app.data.MovieUserList) = viewModelScope.launch {
        // paint the card immediately, then hydrate with the rest
        openedList = co.lorrenor.app.data.ProfileListDetail(
            id = list.id, title = list.title, item_count = list.items_count,
            like_count = list.likes, is_liked = list.viewer_liked
        )
        listLoading = true
        val r = container.contentRepository.listDetail(list.id)
        (r as? ApiResult.Success)?.let { if (openedList?.id == list.id) openedList = it.data.list }
        listLoading = false
    }
    fun closeUserList() { openedList = null }
    /** Like/unlike a list with optimistic updates — the sheet row
     *  follows the viewer's choice at once, the overlay likewise,
     *  and a failure rolls both back with a toast. */
    fun toggleListLike(listId: Int) {
        // `add` returns false while a like for this list is still pending. Repeated taps are
        // dropped until the response arrives.
        if (!likeBusy.add(listId)) return
        val row = userLists.firstOrNull { it.id == listId }
        // Falls back to the open overlay when the list has no row in `userLists`. With neither
        // source, the list is treated as unliked with 0 likes.
        val wasLiked = row?.viewer_liked ?: openedList?.takeIf { it.id == listId }?.is_liked ?: false
        val wasCount = row?.likes ?: openedList?.takeIf { it.id == listId }?.like_count ?: 0
        val nowLiked = !wasLiked
        // For example, 5 likes and not liked paints liked with 6. Unliking at 0 stays at 0 instead
        // of -1.
        paintListLike(listId, nowLiked, (wasCount + if (nowLiked) 1 else -1).coerceAtLeast(0))
        viewModelScope.launch {
            when (val r = container.contentRepository.likeList(listId)) {
                is ApiResult.Success -> {
                    paintListLike(listId, r.data.active, r.data.like_count)
                    // A non-blank server message takes precedence over the local text.
                    toast = r.message.ifBlank {
                        if (r.data.active) "لایک شد." else "لایک برداشته شد."
                    }
                }
                is ApiResult.Failure -> {
                    // Restores both the row and the overlay to the values read before the
                    // optimistic paint.
                    paintListLike(listId, wasLiked, wasCount)
                    toast = r.message.ifBlank { "لایک ثبت نشد." }
                }
            }
            // Runs after either outcome, so the next tap on this list is accepted.
            likeBusy.remove(listId)
        }
    }

    /** Paint the like state on the matching list row and on the open
     *  list overlay. */
    private fun paintListLike(listId: Int, liked: Boolean, count: Int) {
        userLists = userLists.map {
            if (it.id == listId) it.copy(viewer_liked = liked, likes = count) else it
        }
        openedList = openedList?.let {
            if (it.id == listId) it.copy(is_liked = liked, like_count = count) else it
        }
    }

    /** The bell toggle for new-episode notifications.
     *
     *  Optimistic: the bell paints the new state at once and rolls
     *  back — with a toast — when the server refuses. */
    fun toggleEpisodeBell() {
        val movie = (state as? DetailUiState.Ready)?.movie ?: return
        if (!movie.episode_bell.available || bellBusy) return
        bellBusy = true
        // This must run before the await in the coroutine below. A load() that is already waiting
        // then sees a changed counter and keeps the painted bell.
        edits++          // keep a revalidation already in flight
                         // from overwriting the new bell state
        val was = movie.episode_bell.following
        paintBell(movie.id, !was)
        viewModelScope.launch {
            when (val r = container.contentRepository.toggleSeriesFollow(movie.id)) {
                is ApiResult.Success -> {
                    paintBell(movie.id, r.data.following)
                    toast = r.message.ifBlank {
                        if (r.data.following) "وقتی قسمت جدیدی اضافه شد خبرت می‌کنیم."
                        else "دیگر برای قسمت‌های جدید این سریال خبرت نمی‌کنیم."
                    }
                }
                is ApiResult.Failure -> {
                    paintBell(movie.id, was)   // roll back
                    toast = r.message.ifBlank { "انجام نشد. دوباره تلاش کن." }
                }
            }
            // Cleared after success or rollback. Until then, toggleEpisodeBell ignores taps.
            bellBusy = false
        }
    }

    private var bellBusy = false

    /** Request a new episode; the server's answer updates the request
     *  state and is reported by a toast. */
    fun requestEpisode() {
        val movie = (state as? DetailUiState.Ready)?.movie ?: return
        if (!movie.episode_request.available || requestBusy) return
        // An existing request only shows the toast. No second request is sent.
        if (movie.episode_request.requested) {
            toast = "درخواستت ثبت شده؛ قسمت جدیدی که اضافه شد خبرت می‌کنیم."
            return
        }
        requestBusy = true
        // The request state is patched locally on success, so an earlier revalidation must not
        // overwrite it.
        edits++
        viewModelScope.launch {
            when (val r = container.contentRepository.requestEpisode(movie.id)) {
                is ApiResult.Success -> {
                    // State is read again after the await, because load() may have replaced it.
                    // The patch applies only if the same title is still shown.
                    val m = (state as? DetailUiState.Ready)?.movie
                    if (m != null && m.id == movie.id) {
                        state = DetailUiState.Ready(
                            m.copy(episode_request = m.episode_request.copy(
                                requested = r.data.requested,
                                count = r.data.count
                            ))
                        )
                    }
                    toast = r.message.ifBlank { "درخواستت ثبت شد." }
                }
                is ApiResult.Failure ->
                    toast = r.message.ifBlank { "انجام نشد. دوباره تلاش کن." }
            }
            requestBusy = false
        }
    }

    private fun paintBell(movieId: Int, following: Boolean) {
        // Ignored when the screen has moved to another title since the toggle.
        val m = (state as? DetailUiState.Ready)?.movie ?: return
        if (m.id != movieId) return
        state = DetailUiState.Ready(
            m.copy(episode_bell = m.episode_bell.copy(following = following))
        )
    }

    /** Cache-first detail load: paint from the snapshot, then
     *  revalidate from the server.  Any local action (rating / bell /
     *  request) bumps `edits`, so a revalidation that started before
     *  it keeps the local bell and request state instead of
     *  overwriting what the user now sees. */
    fun load(slug: String) = viewModelScope.launch {
        val cache = container.snapshots
        val key = SnapshotStore.title(slug)
        // The snapshot is consulted only when nothing is shown yet. A revalidation of a shown
        // title keeps the current screen until the fetch returns.
        if (state !is DetailUiState.Ready) {
            val hit = cache.read(
                key, MovieDetailData.serializer(),
                maxAgeMs = 2_592_000_000L
            )
            val cached = hit?.movie
            // A snapshot whose movie id is not positive is treated as a miss.
            if (cached != null && cached.id > 0) show(cached, false)
            else state = DetailUiState.Loading
        }
        // snapshot the edit counter: if the user rates or toggles
        // while this fetch is in flight, the server payload is
        // already stale the instant it arrives
        val editsAtStart = edits
        // snapshot store epoch at issue time, handed to the write
        val epoch = cache.epoch
        when (val res = container.contentRepository.movieDetail(slug)) {
            is ApiResult.Success -> {
                // If the user edited during this fetch, keep their
                // local bell/request state and rating instead of
                // stomping them with a payload that doesn't have them yet.
                val mine = (state as? DetailUiState.Ready)?.movie
                // Local bell and request state win only when an action bumped `edits` during this
                // fetch and the screen still shows the same title. A payload for another title is
                // always shown as it arrived.
                val preserveUserEdits = edits != editsAtStart && mine?.id == res.data.movie.id
                val incoming = res.data.movie
                val merged = if (preserveUserEdits && mine != null)
                    incoming.copy(
                        episode_bell = mine.episode_bell,
                        episode_request = mine.episode_request,
                    )
                else
                    incoming
                show(merged, preserveUserEdits)
                // Cache the server payload only, not the merged object.
                cache.write(key, MovieDetailData.serializer(), res.data, epoch)
            }
            is ApiResult.Failure -> if (state !is DetailUiState.Ready)
                // When content is already shown, for example from the snapshot, a failed
                // revalidation leaves it in place.
                state = DetailUiState.Error(res.message)
        }
    }

    /**
     * Stays 0 until the first show().
     */
    private var movieId = 0
    /** Rising counter: bumped by every user-initiated change
     *  (rating, bell toggle, episode request).  A revalidation fetch
     *  in flight when it moved owns a server payload that no longer
     *  reflects the current truth, so load uses it to decide whether
     *  to preserve local edits over the fresh payload. */
    private var edits = 0

    /**
     * Id of the title whose extras were last requested. It starts at 0, so the first shown title
     * always loads them.
     */
    private var extrasFor = 0

    /** Stash a freshly-loaded (or cache-painted) detail and pull the
     *  per-title extras: comments, curated-list appearances, and this
     *  user's note.  `movieId` is set before anything async runs. */
    private fun show(m: MovieDetail, keepMine: Boolean) {
        // Set before any coroutine starts. Note, comment, recommend and list actions read this
        // field.
        movieId = m.id
        // keepMine leaves a rating the user changed during the fetch alone
        if (!keepMine) myRating = m.user_rating
        avgRating = m.rating.average
        ratingCount = m.rating.count
        state = DetailUiState.Ready(m)
        // Extras are pulled once per title.
        if (extrasFor != m.id) {
            extrasFor = m.id
            loadExtras(m.id)
        }
    }

    private fun loadExtras(movieId: Int) {
        viewModelScope.launch {
            // A failed fetch leaves an empty list. The three extras load independently and finish
            // in any order.
            val loaded = (container.contentRepository.comments(movieId) as? ApiResult.Success)
                ?.data?.comments ?: emptyList()
            if (extrasFor == movieId) comments = loaded
        }
        viewModelScope.launch {
            val loaded = (container.contentRepository.movieUserLists(movieId) as? ApiResult.Success)
                ?.data?.lists ?: emptyList()
            if (extrasFor == movieId) userLists = loaded
        }
        // A guest gets no note fetch, so `note` keeps its current value.
        if (container.authRepository.isLoggedIn()) {
            viewModelScope.launch {
                val loaded = (container.contentRepository.note(movieId) as? ApiResult.Success)
                    ?.data?.note ?: ""
                if (extrasFor == movieId) note = loaded
            }
        }
    }

    /** Submit a rating for the current movie. Patches local state with
     *  the authoritative server response so the row stays consistent
     *  without a full refetch. */
    fun rate(stars: Int) = viewModelScope.launch {
        val current = (state as? DetailUiState.Ready)?.movie ?: return@launch
        // Captured before the optimistic paint so a failure can restore it.
        val previous = myRating
        // Keeps a load() already in flight from resetting myRating through show().
        edits++
        // Optimistic paint so the tap is felt immediately.
        myRating = stars
        when (val r = container.contentRepository.rateMovie(current.id, stars)) {
            is ApiResult.Success -> {
                myRating = r.data.user_rating
                avgRating = r.data.average
                ratingCount = r.data.count
            }
            is ApiResult.Failure -> {
                // Roll back on failure so the UI doesn't lie about state.
                myRating = previous
            }
        }
    }

    /** Typing a note — update it at once, then persist behind a
     *  short debounce so a fast burst is one request, not twenty. */
    fun onNoteChange(value: String) {
        // Input longer than 320 characters is rejected whole. The note keeps its previous value.
        if (value.length > 320) return
        note = value
        noteStatus = "در حال ذخیره…"
        // Each keystroke cancels the pending save, so only a value followed by 700 ms without
        // typing is sent. Typing ten characters 200 ms apart sends one request.
        noteJob?.cancel()
        val noteFor = movieId
        noteJob = viewModelScope.launch {
            kotlinx.coroutines.delay(700)
            // The title id is taken at the keystroke, before the delay.
            noteStatus = when (container.contentRepository.saveNote(noteFor, value)) {
                is ApiResult.Success -> "ذخیره شد — خصوصی و فقط برای شما"
                is ApiResult.Failure -> "ذخیره نشد؛ دوباره تلاش می‌شود"
            }
        }
    }

    /** Submit a comment (or spoiler-marked reply). Success shows the
     *  "published after approval" notice rather than prepending. */
    fun postComment(body: String, spoiler: Boolean, parentId: Int, onDone: () -> Unit) =
        viewModelScope.launch {
            // Success does not add the comment to `comments`. Only the notice changes.
            when (val r = container.contentRepository.postComment(movieId, body, spoiler, parentId)) {
                is ApiResult.Success -> { commentNotice = "نظر شما ثبت شد و پس از تایید نمایش داده می‌شود."; onDone() }
                is ApiResult.Failure -> commentNotice = r.message.ifBlank { "ثبت نظر انجام نشد." }
            }
        }

    /** Toggle a like/dislike on one comment and patch its row. */
    fun toggleReaction(commentId: Int, reaction: String) = viewModelScope.launch {
        when (val r = container.contentRepository.commentReaction(commentId, reaction)) {
            is ApiResult.Success -> comments = comments.map {
                if (it.id == commentId) it.copy(
                    likes = r.data.likes, dislikes = r.data.dislikes, my_reaction = r.data.my_reaction
                ) else it
            }
            is ApiResult.Failure -> actionMessage = r.message
        }
    }

    /* ── Recommend / add-to-list ───────────────────────────────── */

    fun loadFriends(q: String) = viewModelScope.launch {
        friends = (container.contentRepository.recommendFriends(q) as? ApiResult.Success)
            ?.data?.friends ?: emptyList()
    }

    fun sendRecommend(receiverId: Int, message: String, onDone: (Boolean, String) -> Unit) =
        viewModelScope.launch {
            when (val r = container.contentRepository.recommendSend(movieId, receiverId, message)) {
                is ApiResult.Success -> onDone(true, "پیشنهاد فیلم ارسال شد.")
                is ApiResult.Failure -> onDone(false, r.message.ifBlank { "ارسال پیشنهاد انجام نشد." })
            }
        }

    fun loadMyLists() = viewModelScope.launch {
        myLists = (container.contentRepository.myLists() as? ApiResult.Success)
            ?.data?.items ?: emptyList()
    }

    /** Create a list then add this movie to it in one local flow. */
    fun createListAndAdd(title: String, onDone: (Boolean, String) -> Unit) = viewModelScope.launch {
        when (val created = container.contentRepository.createList(title)) {
            is ApiResult.Success -> {
                val listId = created.data.list.id
                // A created list whose id is not positive is reported as a failed creation.
                if (listId > 0) addToList(listId, onDone)
                else onDone(false, "ساخت لیست انجام نشد.")
            }
            is ApiResult.Failure -> onDone(false, created.message.ifBlank { "ساخت لیست انجام نشد." })
        }
    }

    fun addToList(listId: Int, onDone: (Boolean, String) -> Unit) = viewModelScope.launch {
        when (val r = container.contentRepository.addToList(listId, movieId)) {
            is ApiResult.Success -> { loadMyLists(); onDone(true, "به لیست اضافه شد.") }
            is ApiResult.Failure -> onDone(false, r.message.ifBlank { "افزودن به لیست انجام نشد." })
        }
    }
}
