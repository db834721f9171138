/*
 * Drives a party-invite picker: the user searches friends, selects up to six, then either creates
 * a new room or reuses a lobby room code and sends invites. open resets the picker, starts the
 * friend search and fetches the watching-now list. submit gets a room id, invites the selected
 * ids, then either calls onLobby at once or queues invitees without a subscription into giftQueue.
 * In that case the lobby call is parked in afterGifts until advanceGift drains the queue. All
 * UI-facing fields are Compose state written from viewModelScope coroutines.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.WatchFriend
import co.lorrenor.app.data.WatchingNowItem
import co.lorrenor.app.data.WpInviteResult
import co.lorrenor.app.data.SubscriptionPlan
import co.lorrenor.app.feature.push.PushPoster.Companion.faNum
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** انتخاب دوستان برای ساخت/دعوت اتاق پارتی، با جستجو. دوستانِ بی‌اشتراک
 *  پس از دعوت در صف هدیهٔ اشتراک قرار می‌گیرند. */
class PartyInviteViewModel(private val container: AppContainer) : ViewModel() {

    var friends by mutableStateOf<List<WatchFriend>>(emptyList())
        private set
    var watching by mutableStateOf<List<WatchingNowItem>>(emptyList())
        private set
    var loadingFriends by mutableStateOf(true)
        private set
    var query by mutableStateOf("")
    /**
     * Keyed by friend id; toMutableMap copies into a LinkedHashMap, so pick order survives each
     * toggle and reaches the invite call in that order.
     */
    var selected by mutableStateOf<Map<Int, PartyPick>>(LinkedHashMap())
        private set
    var busy by mutableStateOf(false)
        private set
    var status by mutableStateOf<String?>(null)
        private set
    /** پیام کوتاه برای نمایش به‌صورت تاست */
    var toast by mutableStateOf<String?>(null)
    /** صف اهداهای اشتراک برای دوستانی که اشتراک ندارند */
    var giftQueue by mutableStateOf<List<GiftOffer>>(emptyList())
        private set
    var plans by mutableStateOf<List<SubscriptionPlan>>(emptyList())
        private set

    /**
     * Continuation run once when the gift queue empties; null when a gift was opened directly
     * through giftFor.
     */
    private var afterGifts: (() -> Unit)? = null
    /**
     * A null code makes submit create a new room instead of inviting into an existing one.
     */
    private var roomCode: String? = null
    private var searchJob: Job? = null

    fun open(lobbyRoomCode: String? = null) {
        roomCode = lobbyRoomCode
        selected = LinkedHashMap()
        query = ""
        status = null
        // Declared further down the class; cleared here so a previous subscription gate doesn't
        // reappear on reopen.
        needSubscription = false
        giftQueue = emptyList()
        loadFriends()
        viewModelScope.launch {
            (container.watchPartyRepository.watchingNow() as? ApiResult.Success)?.let {
                watching = it.data.items
            }
        }
    }

    fun loadFriends() {
        // Each call cancels the previous search, so only the newest query's response can write
        // friends.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // The spinner shows only when nothing is listed yet; re-searching keeps the old list
            // visible.
            loadingFriends = friends.isEmpty()
            // A 260 ms debounce for typed queries. Typing "ali" quickly cancels the first two jobs
            // during their delay, so only one request is sent; a blank query loads at once.
            delay(if (query.isBlank()) 0 else 260)
            when (val res = container.watchPartyRepository.friends(query.trim(), roomCode)) {
                is ApiResult.Success -> friends = res.data.items
                is ApiResult.Failure -> if (friends.isEmpty()) status = res.message
            }
            loadingFriends = false
        }
    }

    fun toggle(f: WatchFriend) {
        // Friends already in the room can be neither selected nor deselected.
        if (f.in_room) return
        val next = selected.toMutableMap()
        // A non-null remove means the friend was selected, so this tap deselects. Removal happens
        // before the cap check, so with six picked a deselect still works while a seventh add is
        // refused.
        if (next.remove(f.id) == null) {
            if (next.size >= 6) { status = "حداکثر ۶ نفر می‌توانید دعوت کنید."; return }
            next[f.id] = PartyPick(f.id, f.display_name.ifBlank { f.username }, f.username, f.avatar_url, f.has_stream)
        }
        status = null
        selected = next
    }

    fun deselect(id: Int) {
        val next = selected.toMutableMap(); next.remove(id); selected = next
    }

    fun submit(slug: String, season: Int, episode: Int, onLobby: (String) -> Unit, version: String = "") {
        // Blocks double submits and empty invites.
        if (busy || selected.isEmpty()) return
        busy = true
        status = if (roomCode == null) "در حال ساخت اتاق…" else "در حال ارسال دعوت…"
        viewModelScope.launch {
            var code = roomCode
            val roomId: Int
            if (code != null) {
                val id = resolveRoomId(code)
                // resolveRoomId returns null both on request failure and on a missing room.
                if (id == null) { busy = false; status = "اتاق پیدا نشد."; return@launch }
                roomId = id
            } else {
                when (val c = container.watchPartyRepository.create(slug, season, episode, version)) {
                    is ApiResult.Success -> { code = c.data.room.room_code; roomId = c.data.room.id }
                    is ApiResult.Failure -> {
                        busy = false
                        // This error code opens the subscription gate instead of showing a
                        // message.
                        if (c.code == "SUBSCRIPTION_REQUIRED") {
                            needSubscription = true; status = null
                        } else status = c.message.ifBlank { "ساخت اتاق ممکن نشد." }
                        return@launch
                    }
                }
            }
            when (val i = container.watchPartyRepository.invite(roomId, selected.keys.toList())) {
                is ApiResult.Success -> {
                    busy = false
                    status = null
                    val results = i.data.results
                    val ok = results.count { it.ok }
                    // Offline invitees are counted apart from successes and reported by toast even
                    // when gifts follow.
                    val offline = results.count { it.status == "offline" }
                    if (offline > 0) toast = "${faNum(offline)} نفر آفلاین بودند و دعوت نشدند."

                    val noSub = collectNoSub(results)
                    // code is non-null here: it is either the lobby code or was set by a
                    // successful create. Navigation is wrapped so it can be deferred.
                    val lobby = { onLobby(code!!) }
                    // When gifts are queued, the "invites sent" toast is skipped and onLobby waits
                    // for advanceGift.
                    if (noSub.isNotEmpty()) {
                        loadPlans()
                        afterGifts = lobby
                        giftQueue = noSub
                    } else {
                        if (ok > 0) toast = "دعوت برای ${faNum(ok)} نفر ارسال شد."
                        lobby()
                    }
                }
                is ApiResult.Failure -> { busy = false; status = i.message.ifBlank { "ارسال دعوت ناموفق بود." } }
            }
        }
    }

    /** هدیه تمام شد یا بسته شد — به دوستِ بعدی در صف برو؛ تمام
     *  که شد ادامهٔ ثبت‌شده (مثلاً رفتن به لابی) اجرا می‌شود */
    fun advanceGift() {
        giftQueue = giftQueue.drop(1)
        // afterGifts is cleared before it runs, so a repeated advanceGift on an empty queue cannot
        // navigate twice.
        if (giftQueue.isEmpty()) afterGifts?.let { afterGifts = null; it() }
    }

    /** هدیهٔ اشتراک به یک دوست */
    fun giftFor(f: WatchFriend) {
        // Only friends without a stream subscription are offered a gift.
        if (f.has_stream) return
        loadPlans()
        // Clearing the continuation means finishing this single gift doesn't trigger a pending
        // lobby navigation.
        afterGifts = null
        giftQueue = listOf(GiftOffer(f.username, f.display_name.ifBlank { f.username }, false))
    }

    /**
     * Success and failure both end as a toast; the returned Job is not needed by callers.
     */
    fun watchSolo(userId: Int) = viewModelScope.launch {
        toast = when (val r = container.watchPartyRepository.watchSolo(userId)) {
            is ApiResult.Success -> "درخواست تماشا با هم ارسال شد؛ منتظر تأیید بمان."
            is ApiResult.Failure -> r.message.ifBlank { "ارسال درخواست ممکن نشد." }
        }
    }

    /** گیت اشتراک وقتی ساخت اتاق اشتراک لازم دارد */
    var needSubscription by mutableStateOf(false)

    /** پلن‌ها فقط یک بار بارگذاری می‌شوند */
    private fun loadPlans() = viewModelScope.launch {
        // Once plans are loaded, later calls skip the request.
        if (plans.isNotEmpty()) return@launch
        (container.streamRepository.plans() as? ApiResult.Success)?.let { plans = it.data.plans }
    }

    /** دعوت‌شده‌های موفقِ بدون اشتراک فعال → صف اهدای اشتراک، یکتا بر اساس نام کاربری */
    private fun collectNoSub(results: List<WpInviteResult>): List<GiftOffer> =
        results.filter { it.ok && !it.has_stream && it.username.isNotBlank() }
            .distinctBy { it.username.lowercase() }
            .map { GiftOffer(it.username, it.display_name.ifBlank { it.username }) }

    private suspend fun resolveRoomId(code: String): Int? =
        when (val r = container.watchPartyRepository.roomByCode(code)) {
            is ApiResult.Success -> r.data?.room?.id
            else -> null
        }
}
