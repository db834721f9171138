package co.lorrenor.app.feature.offline

import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.OfflinePlaylist

import kotlinx.coroutines.coroutineScope

/**
 * Runs call in its own scope, so an exception from call is rethrown.
 */
private suspend fun unwrapRepo(call: suspend () -> ApiResult<OfflinePlaylist>): ApiResult<OfflinePlaylist> = coroutineScope {
    call()
}
