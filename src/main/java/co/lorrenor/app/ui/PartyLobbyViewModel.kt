/*
 * Drives a watch-party lobby screen: openRoom starts a loop that calls refresh, which writes the
 * repository's room response into Compose state for the UI and sets the kicked, ended or notFound
 * fields that stop the loop. User actions launch repository calls and most then call refresh so
 * the screen matches the server. Leave and cancel requests run in the container's app scope, so
 * clearing this ViewModel does not cancel them. openRoom must run first, because join, refresh and
 * declineInvite use the code it stores, and the room-id actions need a state from a successful
 * refresh.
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * State for a watch-party room, polled by its code every 3 seconds.
 *
 * Kicked, ended, not-found and not-member responses stop the polling; any
 * other failure keeps the last known room state on screen.
 */
class PartyLobbyViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Last successful room response; a failure never clears it, so the screen keeps the previous
     * room.
     */
    var state by mutableStateOf<RoomStateResponse?>(null)
        private set
    /**
     * Holds a message rather than a flag, and a later successful refresh clears it back to null.
     */
    var notFound by mutableStateOf<String?>(null)
        private set
    var kicked by mutableStateOf(false)
        private set
    var ended by mutableStateOf<String?>(null)
        private set
    /**
     * The setter is public, unlike its neighbours, so the UI can reset it after handling the
     * prompt.
     */
    var needSubscription by mutableStateOf(false)
    var joinBusy by mutableStateOf(false)
        private set
    /** short message for the UI to show; cleared by the UI */
    var toast by mutableStateOf<String?>(null)

    /**
     * Empty until openRoom sets it; every call that needs the room code reads it from here.
     */
    private var code: String = ""
    private var pollJob: Job? = null

    fun openRoom(roomCode: String) {
        // The check needs both parts: after stop() nulls pollJob, reopening the same code starts
        // polling again.
        if (code == roomCode && pollJob != null) return
        code = roomCode
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // refresh runs right away, then every 3 s. When refresh calls stop(), this job is
            // cancelled, and it ends at the next delay.
            while (isActive) { refresh(); delay(3_000) }
        }
    }

    suspend fun refresh() {
        when (val r = container.watchPartyRepository.roomByCode(code)) {
            is ApiResult.Success -> { state = r.data; notFound = null }
            is ApiResult.Failure -> when (r.code) {
                "KICKED" -> { kicked = true; stop() }
                "ROOM_ENDED" -> { ended = r.message.ifBlank { "اتاق تماشا بسته شد." }; stop() }
                "ROOM_NOT_FOUND" -> { notFound = "این اتاق تماشا پیدا نشد یا بسته شده است."; stop() }
                "NOT_MEMBER" -> { notFound = "برای ورود به این اتاق باید دعوت شده باشید."; stop() }
                else -> { /* keep showing the last known state */ }
            }
        }
    }

    fun join(onOk: () -> Unit = {}) = viewModelScope.launch {
        // viewModelScope runs on the main thread, so the check and the set below finish before any
        // other join can start.
        if (joinBusy) return@launch
        joinBusy = true
        val r = container.watchPartyRepository.joinByCode(code)
        when (r) {
            is ApiResult.Success -> { refresh(); onOk() }
            is ApiResult.Failure -> when (r.code) {
                "KICKED" -> kicked = true
                "SUBSCRIPTION_REQUIRED" -> needSubscription = true
                "ROOM_FULL" -> toast = "ظرفیت اتاق تکمیل است."
                else -> toast = r.message.ifBlank { "ورود به اتاق ممکن نشد." }
            }
        }
        joinBusy = false
    }

    fun declineInvite(onDone: () -> Unit) = viewModelScope.launch {
        // The result is ignored, and onDone runs whether or not the decline succeeded.
        container.watchPartyRepository.decline(code)
        onDone()
    }

    /** Guest leaves the room; the leave request runs in the app scope. */
    fun leaveGuest(onDone: () -> Unit) {
        // With no loaded room the id is 0: no leave request is sent, but onDone still runs.
        val roomId = state?.room?.id ?: 0
        stop()
        if (roomId > 0) {
            container.appScope.launch { container.watchPartyRepository.leave(roomId) }
        }
        onDone()
    }

    /** Host leaves without cancelling the room. */
    fun hostLeaveTemporarily(onDone: () -> Unit) {
        // Unlike leaveGuest, this returns without calling onDone when no room is loaded.
        val roomId = state?.room?.id ?: return
        stop()
        container.appScope.launch { container.watchPartyRepository.leave(roomId, null) }
        toast = "از اتاق خارج شدید. تا ۲ دقیقه برای بازگشت وقت دارید."
        onDone()
    }

    /** Host cancels the room for everyone. */
    fun hostEnd(onDone: () -> Unit) {
        val roomId = state?.room?.id ?: return
        stop()
        container.appScope.launch { container.watchPartyRepository.cancel(roomId) }
        onDone()
    }

    fun start() = viewModelScope.launch {
        val roomId = state?.room?.id ?: return@launch
        when (val r = container.watchPartyRepository.start(roomId)) {
            is ApiResult.Success -> refresh()
            is ApiResult.Failure ->
                if (r.code == "SUBSCRIPTION_REQUIRED") needSubscription = true
                else toast = r.message.ifBlank { "شروع تماشا ممکن نشد." }
        }
    }

    fun setPrivacy(isPrivate: Boolean) = viewModelScope.launch {
        val roomId = state?.room?.id ?: return@launch
        val r = container.watchPartyRepository.privacy(roomId, isPrivate)
        // This refreshes whether the change failed or not, so the screen shows the server's actual
        // privacy setting.
        toast = if (r.isFailure) "تغییر وضعیت اتاق ممکن نشد."
        else if (isPrivate) "اتاق خصوصی شد." else "اتاق عمومی شد."
        refresh()
    }

    fun kickMember(userId: Int) = viewModelScope.launch {
        val roomId = state?.room?.id ?: return@launch
        // The kick result is ignored; the refresh that follows shows whether the member is gone.
        container.watchPartyRepository.kick(roomId, userId)
        refresh()
    }

    fun approve(userId: Int) = viewModelScope.launch {
        val roomId = state?.room?.id ?: return@launch
        val r = container.watchPartyRepository.approveRequest(roomId, userId)
        toast = if (r.isFailure) "پذیرش کاربر ممکن نشد."
        else "کاربر پذیرفته شد."
        refresh()
    }

    /**
     * Nulling the job as well as cancelling it is what lets openRoom restart polling.
     */
    private fun stop() { pollJob?.cancel(); pollJob = null }
    override fun onCleared() { super.onCleared(); stop() }
}
