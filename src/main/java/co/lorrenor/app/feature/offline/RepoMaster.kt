package co.lorrenor.app.feature.offline

import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.data.OfflinePlaylist

/**
 * Passes noDub straight to the repository; no defaults are applied here.
 */
private suspend fun repoMaster(
    engine: OfflineEngine,
    assetId: Int,
    variantId: Int,
    noDub: Boolean,
): ApiResult<OfflinePlaylist> = engine.repo.master(assetId, variantId, noDub)
