package co.lorrenor.app.feature.offline

import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.hasDubbed

/**
 * What a title page knows of one unit to save — the film ([season] and [episode] 0) or one
 * episode — before the download options fill in the asset, quality and sizes.
 */
fun offlineMeta(movie: MovieDetail, season: Int = 0, episode: Int = 0, episodeTitle: String = ""): SavedTitle = SavedTitle(
    id = "",
    assetId = 0,
    movieId = movie.id,
    slug = movie.slug,
    title = movie.title.ifBlank { movie.title_fa },
    isSeries = movie.is_series,
    season = season,
    episode = episode,
    episodeTitle = episodeTitle,
    posterUrl = movie.poster_url,
    hasDub = movie.hasDubbed(season, episode),
)
