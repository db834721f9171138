/*
 * Runs one watch-party room screen. A polling loop fetches the room by its code and folds the new
 * messages into chat, reaction effects and JSON control commands. It also turns the server's
 * playback snapshot into a locally extrapolated media position. A host who has seated itself stops
 * reading that snapshot and instead pushes its own player timeline, throttled, with a delayed
 * report when playback stalls. open must come first, since roomId, myId and isHost are only filled
 * in by a successful poll, and stop ends the loop when the room ends, the user is kicked or the
 * user leaves.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.RoomStateResponse
import co.lorrenor.app.data.WatchMessage
import co.lorrenor.app.data.WpPlayback
import co.lorrenor.app.data.WpTitleItem

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PartyRoomViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Holds the last successful poll response, replaced as a whole on every poll.
     */
    var state by mutableStateOf<RoomStateResponse?>(null)
        private set
    var chat by mutableStateOf<List<WatchMessage>>(emptyList())
        private set
    var reactions by mutableStateOf<List<ReactionFx>>(emptyList())
        private set
    /**
     * Set only on the host, for a pause_req sent by another member; the setter is public so the UI
     * can clear it.
     */
    var pauseRequest by mutableStateOf<PauseRequest?>(null)
    var kicked by mutableStateOf(false)
        private set
    var ended by mutableStateOf<String?>(null)
        private set
    var toast by mutableStateOf<String?>(null)
    /**
     * Grows by one each time the streamed asset id changes after the first poll, so the UI can key
     * a player reload on it.
     */
    var contentEpoch by mutableStateOf(0)
        private set
    private var pollJob: Job? = null
    var code = ""
        private set
    private var roomId = 0
    private var myId = 0
    private var isHost = false
    /**
     * Also sent to roomByCode as the message cursor for the next poll.
     */
    private var lastMsgId = 0
    private var lastAssetId = 0
    /**
     * A System.nanoTime deadline; until it passes, the loop polls every 350 ms.
     */
    private var burstUntilNs = 0L
    /**
     * Stays false until the first successful poll ends, so the backlog in that poll raises no
     * toasts, reactions or control actions.
     */
    private var primed = false

    /**
     * predictBase and predictAtNs anchor the linear position estimate; predictAtNs of 0 means no
     * sample yet.
     */
    private var predictBase = 0.0
    private var predictAtNs = 0L
    var predictRate = 1.0
        private set
    var predictStatus by mutableStateOf("lobby")
        private set
    var hasSample = false
        private set
    var predictLoading by mutableStateOf(false)
        private set

    fun open(roomCode: String) {
        // Reopening the same code while the loop runs does nothing; a different code cancels the
        // old loop before starting a new one.
        if (code == roomCode && pollJob != null) return
        code = roomCode
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                poll(System.nanoTime())
                // Guests watching a paused room poll faster than everyone else
                val awayFromLive = (isHost && hostSeated) || predictStatus != "paused"
                // Example: within 4 s of triggerBurst gives 350 ms; otherwise a seated host, or
                // any room not paused, waits 1100 ms, and the rest wait 500 ms.
                val interval = if (System.nanoTime() < burstUntilNs) 350L else if (awayFromLive) 1100L else 500L
                delay(interval)
            }
        }
    }

    fun triggerBurst() {
        // 4,000,000,000 ns is 4 seconds of fast polling.
        burstUntilNs = System.nanoTime() + 4_000_000_000L
    }

    private suspend fun poll(t0: Long) {
        when (val res = repo.roomByCode(code, lastMsgId)) {
            is ApiResult.Success -> {
                val data = res.data
                // RTT is the request's wall time minus the server's own processing time, floored
                // at 5 ms; a 0.25 s request with server_ms 50 gives 0.2 s.
                val rtt = max(0.005, (System.nanoTime() - t0) / 1E9 - data.server_ms / 1000.0)
                roomId = data.room.id
                myId = data.me.viewer_id
                // On gaining host the user starts unseated, so server playback keeps driving the
                // player until seatHost is called.
                if (primed && !isHost && data.me.is_host) {
                    toast = "میزبانی اتاق به شما واگذار شد."
                    triggerBurst(); hostSeated = false
                }
                // On losing host, any pending stall report is cancelled so this client stops
                // pushing the timeline.
                if (primed && isHost && !data.me.is_host) {
                    toast = "میزبانی اتاق به عضو دیگری رسید."
                    hostSeated = false; stallJob?.cancel(); bufReported = false
                }
                isHost = data.me.is_host
                // Both ids must be nonzero, so the first asset seen, or a missing one, does not
                // count as a switch.
                if (primed && data.stream_asset_id != 0 && lastAssetId != 0 && data.stream_asset_id != lastAssetId) {
                    toast = "میزبان عنوان در حال پخش را تغییر داد…"
                    contentEpoch += 1
                }
                lastAssetId = data.stream_asset_id
                // Messages are taken in before state is replaced, so state and chat change within
                // the same poll.
                data.messages.forEach { ingestMessage(it) }
                state = data
                // A seated host is the timeline source and ignores the server's playback.
                if (!isHost || !hostSeated) ingestPlayback(data.playback, rtt)
                primed = true
            }
            is ApiResult.Failure -> when (res.code) {
                "ROOM_NOT_FOUND" -> { ended = "این اتاق تماشا پیدا نشد یا بسته شده است."; stop() }
                "ROOM_ENDED" -> { ended = res.message.ifBlank { "اتاق تماشا بسته شد." }; stop() }
                "KICKED" -> { kicked = true; stop() }
            }
        }
    }

    private fun ingestMessage(m: WatchMessage) {
        // lastMsgId is also the poll cursor, so a message returned by more than one poll is shown
        // once.
        if (m.id <= lastMsgId) return
        lastMsgId = m.id
        // Control messages still move the cursor before priming but are dropped, so old requests
        // from the backlog are not replayed.
        if (m.kind == "system" && m.body.startsWith(CTRL)) {
            if (primed) handleControl(m)
            return
        }
        if (m.kind == "reaction") {
            if (primed) {
                reactCtr++
                val fx = ReactionFx(reactCtr, m.body, m.sender?.avatar_url ?: "", m.sender?.display_name ?: "",
                    (0..70).random() / 100f + 0.08f)
                // Only the 14 newest effects are kept; reactCtr gives each one a unique key for
                // pruneReaction.
                reactions = (reactions + fx).takeLast(14)
            }
            return
        }
        // Chat keeps the 120 most recent messages.
        chat = (chat + m).takeLast(120)
    }
    private var reactCtr = 0L
    fun pruneReaction(key: Long) { reactions = reactions.filterNot { it.key == key } }

    private fun handleControl(m: WatchMessage) {
        // A body that is not a JSON object is ignored.
        val d = try { Json.parseToJsonElement(m.body.removePrefix(CTRL)).jsonObject } catch (_: Throwable) { return }
        when (d["a"]?.jsonPrimitive?.content) {
            "pause_req" -> if (isHost && (m.user_id ?: 0) != myId) {
                pauseRequest = PauseRequest(
                    m.user_id ?: 0, m.sender?.display_name ?: "یک مهمان",
                    m.sender?.avatar_url ?: "", d["reason"]?.jsonPrimitive?.content.orEmpty().take(160),
                )
            }
            "pause_resp" -> {
                // A missing or non-integer "to" is read as -1.
                if ((d["to"]?.jsonPrimitive?.intOrNull ?: -1) == myId) {
                    // Only a literal JSON true counts as accepted.
                    val ok = d["ok"]?.jsonPrimitive?.booleanOrNull == true
                    toast = if (ok) "میزبان درخواست توقف شما را پذیرفت." else "میزبان فعلاً ادامه می‌دهد."
                }
            }
        }
    }

    private fun ingestPlayback(pb: WpPlayback, rttS: Double) {
        val status = pb.status
        // A rate of zero or below is read as 1.0.
        val rate = if (pb.playback_rate > 0) pb.playback_rate else 1.0
        hasSample = true
        // The loading flag is shown only while paused with the host buffering.
        predictLoading = status == "paused" && pb.host_buffering
        // Statuses other than playing or paused take the position as is, with no latency
        // correction or smoothing.
        if (status != "playing" && status != "paused") {
            predictBase = pb.position_seconds; predictAtNs = System.nanoTime()
            predictRate = rate; predictStatus = status; return
        }
        // The minimum RTT creeps up slowly: at 0.2 with a 0.5 sample it becomes min(0.5, 0.214) =
        // 0.214.
        if (rttS > 0) minRtt = min(rttS, minRtt * 1.04 + 0.006)
        // While playing, the position adds the time elapsed since the server's sync plus half the
        // minimum RTT as one-way latency.
        val pos = pb.position_seconds + if (status == "playing") pb.elapsed_since_sync + minRtt / 2 else 0.0
        val now = System.nanoTime()
        // Smoothing applies only when the status is unchanged and the rate differs by no more than
        // 0.001.
        if (predictStatus == status && !(abs(rate - predictRate) > 0.001)) {
            // Small drift is eased in; a large jump resets the prediction
            val cur = predictedMedia() ?: pos
            val err = pos - cur
            // Predicted 100.0 and server 100.5 gives err 0.5 and a new base of 100.04; server
            // 101.0 gives err 1.0 > 0.8, so the base snaps and a burst starts.
            if (abs(err) > 0.8) { predictBase = pos; predictAtNs = now; triggerBurst() }
            else { predictBase = cur + err * 0.08; predictAtNs = now }
            predictRate = rate; predictStatus = status; return
        }
        // A change of status or rate snaps straight to the server position and polls fast to
        // confirm it.
        predictBase = pos; predictAtNs = now; predictRate = rate; predictStatus = status; triggerBurst()
    }
    private var minRtt = 0.4

    /**
     * Returns null before any sample; while playing, it extrapolates from the anchor by rate times
     * seconds elapsed.
     */
    fun predictedMedia(): Double? {
        if (predictAtNs == 0L) return null
        return if (predictStatus == "playing") predictBase + predictRate * ((System.nanoTime() - predictAtNs) / 1E9)
        else predictBase
    }

    // ===== host side =====
    var hostSeated by mutableStateOf(false)
        private set
    private var lastSyncAt = 0L
    private var syncPending: kotlinx.coroutines.Job? = null
    private var bufReported = false
    private var stallJob: kotlinx.coroutines.Job? = null
    /**
     * Once seated, hostSync may push and the poll stops applying server playback.
     */
    fun seatHost() { hostSeated = true }
    fun hostSync(positionSec: Double, playing: Boolean, rate: Double, force: Boolean = false) {
        if (!hostSeated) return
        // Resumed playback ends any stall watch and allows a new stall report.
        if (playing) { stallJob?.cancel(); bufReported = false }
        // Pushes are spaced at least 200 ms apart; a newer call cancels the deferred one, so only
        // the latest lands.
        val due = System.currentTimeMillis() - lastSyncAt
        syncPending?.cancel()
        if (!force && due < 200) {
            syncPending = viewModelScope.launch {
                delay(200 - due)
                // Example: 50 ms since the last push while playing at rate 1.0 waits 150 ms and
                // adds 0.15 s to the position.
                pushTimeline(positionSec + (if (playing) rate * (200 - due) / 1000.0 else 0.0), playing, rate, false)
            }; return
        }
        pushTimeline(positionSec, playing, rate, false)
    }
    fun armHostStall(stillStalled: () -> Boolean, positionSec: () -> Double, rate: () -> Double) {
        // At most one stall report is sent until playback resumes and hostSync clears bufReported.
        if (!hostSeated || bufReported) return
        stallJob?.cancel()
        stallJob = viewModelScope.launch {
            delay(600)
            // After 600 ms the callbacks are read again, so a stall that ended in the meantime
            // sends nothing; a report is a paused sync with buffering set.
            if (hostSeated && stillStalled()) { bufReported = true; pushTimeline(positionSec(), false, rate(), true) }
        }
    }
    private var hostMinRtt = 0.3
    private fun pushTimeline(positionSec: Double, playing: Boolean, rate: Double, buffering: Boolean) {
        lastSyncAt = System.currentTimeMillis()
        // A playing position is pushed ahead by half the host's minimum RTT, scaled by rate.
        val pos = if (playing) positionSec + hostMinRtt * rate / 2 else positionSec
        // roomId is captured before launching, so the sync goes to the room current at call time.
        val rid = roomId
        viewModelScope.launch {
            val t0 = System.nanoTime()
            repo.sync(rid, pos.coerceAtLeast(0.0), if (playing) "playing" else "paused", rate, buffering)
            val rtt = (System.nanoTime() - t0) / 1E9
            // Only RTT samples from 0 to 10 s update hostMinRtt, using the same slow-rise minimum
            // as guests.
            if (rtt in 0.0..10.0) hostMinRtt = min(rtt, hostMinRtt * 1.04 + 0.006)
        }
    }

    fun sendChat(body: String) = viewModelScope.launch {
        // CHAT_DISABLED gets a fixed message; other failures show the server's message.
        when (val r = repo.chat(roomId, body, "chat")) {
            is ApiResult.Success -> triggerBurst()
            is ApiResult.Failure -> toast = if (r.code == "CHAT_DISABLED") "چت توسط میزبان بسته شده است." else r.message
        }
    }
    fun sendReaction(emoji: String) = viewModelScope.launch {
        // A failed reaction is silent.
        when (val r = repo.chat(roomId, emoji, "reaction")) {
            is ApiResult.Success -> triggerBurst()
            else -> Unit
        }
    }

    private fun sendControl(obj: JsonObject) = viewModelScope.launch {
        // This is addressed by room code, not roomId, and carries the same "a" keys that
        // handleControl reads.
        repo.control(code, Json.encodeToString(JsonObject.serializer(), obj))
    }
    fun requestPause(reason: String) {
        // The outgoing reason is cut to 120 characters.
        sendControl(JsonObject(mapOf("a" to JsonPrimitive("pause_req"), "reason" to JsonPrimitive(reason.take(120)))))
        toast = "درخواست توقف برای میزبان ارسال شد."
    }
    fun respondPause(req: PauseRequest, ok: Boolean) {
        // The prompt is cleared before sending, whatever the outcome.
        pauseRequest = null
        sendControl(JsonObject(mapOf("a" to JsonPrimitive("pause_resp"), "to" to JsonPrimitive(req.fromId), "ok" to JsonPrimitive(ok))))
    }
    fun kickMember(userId: Int) = viewModelScope.launch { repo.kick(roomId, userId); triggerBurst() }
    fun approve(userId: Int) = viewModelScope.launch {
        toast = if (repo.approveRequest(roomId, userId).isFailure) "پذیرش کاربر ممکن نشد." else "کاربر پذیرفته شد."; triggerBurst()
    }
    fun setPrivacy(isPrivate: Boolean) = viewModelScope.launch {
        toast = if (repo.privacy(roomId, isPrivate).isFailure) "تغییر وضعیت اتاق ممکن نشد."
            else if (isPrivate) "اتاق خصوصی شد." else "اتاق عمومی شد."
        triggerBurst()
    }
    fun setChatEnabled(enabled: Boolean) = viewModelScope.launch {
        repo.chatToggle(roomId, enabled); triggerBurst()
    }
    fun switchEpisode(assetId: Int, episodeId: Int) = viewModelScope.launch {
        // The poll burst picks up the new asset quickly, and that change bumps contentEpoch.
        repo.switchEpisode(roomId, assetId, episodeId)
        toast = "در حال تغییر قسمت…"; triggerBurst()
    }
    fun switchVersion(assetId: Int, episodeId: Int, dub: Boolean) = viewModelScope.launch {
        // Both versions use the same switchEpisode call; dub only chooses the toast text.
        repo.switchEpisode(roomId, assetId, episodeId)
        toast = if (dub) "دوبله برای همه پخش می‌شود…" else "زبان اصلی با زیرنویس برای همه پخش می‌شود…"
        triggerBurst()
    }
    fun switchMovie(movieId: Int, assetId: Int, episodeId: Int) = viewModelScope.launch {
        repo.switchMovie(roomId, movieId, assetId, episodeId)
        toast = "در حال تغییر عنوان…"; triggerBurst()
    }
    suspend fun searchTitles(q: String): List<WpTitleItem> =
        when (val r = repo.searchMovies(roomId, q)) { is ApiResult.Success -> r.data?.items ?: emptyList(); else -> emptyList() }

    fun resyncAll(positionSec: Double, playing: Boolean, rate: Double) {
        // Clearing lastSyncAt and seating the host makes the forced push go out at once, even for
        // a host who was unseated.
        lastSyncAt = 0L; hostSeated = true
        hostSync(positionSec, playing, rate, true)
        toast = "همه با زمان شما هماهنگ شدند."
    }

    fun leaveGuest(onDone: () -> Unit) {
        val rid = roomId
        stop()
        // The leave call runs on container.appScope, so it is not cancelled with viewModelScope;
        // it is skipped if no poll ever succeeded.
        if (rid > 0) container.appScope.launch { repo.leave(rid) }
        onDone()
    }
    fun hostLeaveTemporarily(onDone: () -> Unit) {
        val rid = roomId
        stop()
        if (rid > 0) container.appScope.launch { repo.leave(rid, null) }
        toast = "از اتاق خارج شدید. تا ۲ دقیقه برای بازگشت وقت دارید."
        onDone()
    }
    fun hostEnd(onDone: () -> Unit) {
        val rid = roomId
        stop()
        // For the host this cancels the room through the repository rather than just leaving it.
        if (rid > 0) container.appScope.launch { repo.cancel(rid) }
        onDone()
    }

    /**
     * This stops only the poll loop; syncs and requests already launched keep running.
     */
    private fun stop() { pollJob?.cancel(); pollJob = null }
    override fun onCleared() { super.onCleared(); stop() }

    /**
     * The repository is read from the container on each access.
     */
    private val repo get() = container.watchPartyRepository
    companion object { private const val CTRL = "__WPCTRL__" }
}
