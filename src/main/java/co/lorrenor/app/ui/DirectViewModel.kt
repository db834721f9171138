/*
 * Holds one conversation's messages and a draft as Compose state, fetching and sending through the
 * direct repository. send trims the draft, skips blank text, and reloads the messages after the
 * send call returns.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.DirectMessage
import co.lorrenor.app.data.DirectThread
import kotlinx.coroutines.launch

/**
 * بارگذاری پیام‌های یک گفتگو و ارسال پیام.
 */
class DirectViewModel(private val container: AppContainer) : ViewModel() {

    var threads by mutableStateOf<List<DirectThread>>(emptyList()); private set
    var messages by mutableStateOf<List<DirectMessage>>(emptyList()); private set
    var draft by mutableStateOf("")

    fun loadMessages(userId: Int) = viewModelScope.launch {
        val r = container.directRepository.messages(userId = userId)
        // A failed fetch leaves the current list unchanged.
        if (r is ApiResult.Success) messages = r.data.items
    }

    fun send(userId: Int) = viewModelScope.launch {
        val text = draft.trim()
        if (text.isEmpty()) return@launch
        // The draft is cleared before the network call, so anything typed while sending stays in
        // it.
        draft = ""
        container.directRepository.send(userId = userId, body = text)
        loadMessages(userId)
    }
}
