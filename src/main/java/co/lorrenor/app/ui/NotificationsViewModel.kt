package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.NotificationItem
import co.lorrenor.app.data.NotificationsData
import kotlinx.coroutines.launch

class NotificationsViewModel(
    private val container: AppContainer,
) : ViewModel() {

    var items by mutableStateOf<List<NotificationItem>>(emptyList())
        private set
    var loading by mutableStateOf(false)
        private set

    fun load() = viewModelScope.launch {
        // Instant reload from the last cached list,
        // then fetch over it and overwrite when (and if) the fetch succeeds.
        val store = container.snapshots
        // The cache is read only while the list is empty, so a reload never replaces a newer
        // in-memory list with an older snapshot.
        if (items.isEmpty()) {
            store.read("notifications", NotificationsData.serializer())?.let { items = it.items }
        }
        // The spinner shows only when there is nothing to display yet.
        loading = items.isEmpty()
        val sessionKey = container.tokenStore.sessionKey
        // The epoch is captured before the request, so the write is tagged with the store state
        // from when the fetch started.
        val epoch = store.epoch
        when (val r = container.notificationRepository.list()) {
            is ApiResult.Success -> {
                // A logout/account switch while this was in flight must not overwrite
                // an empty store or persist the wrong account's list.
                if (container.tokenStore.sessionKey == sessionKey) {
                    items = r.data.items
                    store.write("notifications", NotificationsData.serializer(), r.data, epoch)
                }
            }
            is ApiResult.Failure -> Unit     // keep cached/current list
        }
        // This runs whether or not the list request succeeded.
        container.notificationRepository.readAll() // result ignored
        loading = false
    }

}
