package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.Episode
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.Season
import co.lorrenor.app.data.hasDubbed
import co.lorrenor.app.feature.offline.OfflineFlow
import co.lorrenor.app.feature.offline.offlineMeta
import co.lorrenor.app.ui.auth.faDigits

/** Per-item download tap for one episode. */
internal class EpisodeDownloadTap(
    private val ep: Episode,
    private val offline: OfflineFlow,
    private val movie: MovieDetail,
    private val season: Season,
    private val preferDub: Boolean,
) : () -> Unit {
    override fun invoke() {
        // The label uses Persian digits, and the check below also rejects the plain-digit spelling.
        val episodeLabel = "قسمت ${faDigits(ep.episode_number)}"
        // A title that only repeats the generic episode label is dropped.
        val epTitle = ep.title.trim()
            .takeIf { t -> t.isNotEmpty() && t != episodeLabel && t != "قسمت ${ep.episode_number}" } ?: ""
        // epTitle is empty when the title only repeats the episode label.
        offline.tap(
            offlineMeta(movie, season.season_number, ep.episode_number, epTitle),
            movie.hasDubbed(season.season_number, ep.episode_number), preferDub,
        )
    }
}
