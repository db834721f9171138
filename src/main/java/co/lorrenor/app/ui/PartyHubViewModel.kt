/*
 * Holds the watch-party screen's state in Compose-observable fields and fills it from the watch
 * party repository on viewModelScope. load fetches the watching-now and history lists separately,
 * and a failed call leaves that list as it was. joinByCode trims the user-editable code and uses
 * busy to block overlapping joins. It then either shows a toast or passes the room code to the
 * caller's onLobby callback. The UI can clear toast and edit code because their setters are
 * public.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.WatchingNowItem
import co.lorrenor.app.data.WpHistoryItem
import kotlinx.coroutines.launch

class PartyHubViewModel(
    private val container: AppContainer,
) : ViewModel() {

    var watchingNow by mutableStateOf<List<WatchingNowItem>>(emptyList()); private set
    var history by mutableStateOf<List<WpHistoryItem>>(emptyList()); private set
    var code by mutableStateOf("")
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var toast by mutableStateOf<String?>(null)

    fun load() = viewModelScope.launch {
        (container.watchPartyRepository.watchingNow() as? ApiResult.Success)?.let { watchingNow = it.data.items }
        (container.watchPartyRepository.history() as? ApiResult.Success)?.let { history = it.data.items }
    }

    fun joinByCode(onLobby: (String) -> Unit) = viewModelScope.launch {
        val c = code.trim()
        if (c.isEmpty()) { error = "کد اتاق را وارد کن."; return@launch }
        // The empty-code check runs first, so an empty code shows its error even while a join is
        // running.
        if (busy) return@launch
        busy = true; error = null
        when (val r = container.watchPartyRepository.joinByCode(c)) {
            is ApiResult.Success -> if (r.data.status == "requested") toast = "درخواست شما برای میزبان ارسال شد."
                                    else onLobby(r.data.room.room_code)
            is ApiResult.Failure -> error = r.message.ifBlank { "ورود به اتاق ممکن نشد." }
        }
        busy = false
    }

    /**
     * Unlike joinByCode, there is no busy guard here, so repeated calls each send a request.
     */
    fun watchSolo(userId: Int) = viewModelScope.launch {
        when (val r = container.watchPartyRepository.watchSolo(userId)) {
            is ApiResult.Success -> toast = "درخواست تماشا با هم ارسال شد؛ منتظر تأیید بمان."
            is ApiResult.Failure -> toast = r.message.ifBlank { "ارسال درخواست ممکن نشد." }
        }
    }

    fun requestJoin(roomCode: String) = viewModelScope.launch {
        when (val r = container.watchPartyRepository.requestJoin(roomCode)) {
            is ApiResult.Success -> toast = "درخواست پیوستن برای میزبان ارسال شد."
            is ApiResult.Failure -> toast = r.message.ifBlank { "ارسال درخواست ممکن نشد." }
        }
    }

}
