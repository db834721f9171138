package co.lorrenor.app.feature.offline

import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.OfflinePlaylist

/**
 * Passes the repository result through unchanged, including any error result.
 */
private suspend fun repoBundle(engine: OfflineEngine, assetId: Int, ref: String): ApiResult<OfflinePlaylist> =
    engine.repo.bundle(assetId, ref)
