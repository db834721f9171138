/*
 * Drives the home screen. load first paints any cached "home" and "continue" snapshots, then
 * fetches fresh home content and, when logged in, the continue-watching list, saving each
 * successful result back to the snapshot store. A collector on the session key clears the continue
 * list whenever the key changes.
 */
package co.lorrenor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.ContinueData
import co.lorrenor.app.data.ContinueItem
import co.lorrenor.app.data.HomeData
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class HomeViewModel(private val container: AppContainer) : ViewModel() {
    var state by mutableStateOf<HomeUiState>(HomeUiState.Loading)
        private set
    var continueItems by mutableStateOf<List<ContinueItem>>(emptyList())
        private set

    init {
        load()
        viewModelScope.launch {
            // snapshotFlow emits the current key first; drop(1) skips it, so only later key
            // changes clear and refetch the list.
            snapshotFlow { container.tokenStore.sessionKey }
                .drop(1)
                .collect { k ->
                    continueItems = emptyList()
                    // A new key of 0 leaves the list empty; any other key starts a fresh fetch.
                    if (k != 0L) loadContinue()
                }
        }
    }

    fun load() = viewModelScope.launch {
        val snapshots = container.snapshots
        if (state !is HomeUiState.Ready) {
            // Paint the last content we had so a slow or dead network
            // never shows an empty screen.
            snapshots.read("home", HomeData.serializer())?.let { state = HomeUiState.Ready(it) }
            // The isEmpty check keeps the snapshot from replacing items that are already loaded.
            if (container.authRepository.isLoggedIn() && continueItems.isEmpty()) {
                snapshots.read("continue", ContinueData.serializer())?.let { continueItems = it.items }
            }
        }
        // The spinner shows only when no snapshot could be painted.
        if (state !is HomeUiState.Ready) state = HomeUiState.Loading
        // The epoch is read before the request and passed to write along with the result.
        val gen = snapshots.epoch
        // On failure, the error shows only when no snapshot was painted; otherwise the cached
        // content stays.
        when (val r = container.contentRepository.home()) {
            is ApiResult.Success -> {
                state = HomeUiState.Ready(r.data)
                snapshots.write("home", HomeData.serializer(), r.data, gen)
                // Warm up what the fresh home payload points to.
                Warmup.afterHome(container, r.data)
            }
            is ApiResult.Failure -> if (state !is HomeUiState.Ready) state = HomeUiState.Error(r.message)
        }
        if (container.authRepository.isLoggedIn()) loadContinue()
    }

    private suspend fun loadContinue() {
        // The key is captured before the request, and a result is dropped if the session changed
        // meanwhile.
        val key = container.tokenStore.sessionKey
        val gen = container.snapshots.epoch
        when (val r = container.contentRepository.continueWatching()) {
            is ApiResult.Success -> if (container.tokenStore.sessionKey == key) {
                continueItems = r.data.items
                container.snapshots.write("continue", ContinueData.serializer(), r.data, gen)
            }
            is ApiResult.Failure -> Unit
        }
    }
}
