/*
 * Sends a star rating for the saved title's movie id through the container's content repository,
 * and no outcome reaches the caller.
 */
package co.lorrenor.app.feature.player

import co.lorrenor.app.core.AppContainer
import co.lorrenor.app.data.ApiResult
import co.lorrenor.app.feature.offline.SavedTitle

/** Отправляет оценку тайтла. */
private suspend fun rateTitle(
    container: AppContainer,
    saved: SavedTitle,
    stars: Int,
) {
    val res = container.contentRepository.rateMovie(saved.movieId, stars)
    // A failure is dropped without a retry or a report.
    if (res is ApiResult.Failure) { /* ошибку оценки молча пропускаем */ }
}
