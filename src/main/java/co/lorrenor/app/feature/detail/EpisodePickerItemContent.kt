package co.lorrenor.app.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.lorrenor.app.data.Episode
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.Season
import co.lorrenor.app.feature.offline.OfflineFlow
import co.lorrenor.app.feature.offline.OfflineItem
import co.lorrenor.app.feature.offline.unitCopy

/**
 * Item body of the episode list: builds the download state (only when offline
 * support is present) and the play action for each episode card.
 */
class EpisodePickerItemContent(
    private val items: List<Episode>,
    private val offline: OfflineFlow?,
    private val offlineItems: List<OfflineItem>,
    private val movie: MovieDetail,
    private val season: Season,
    private val preferDub: Boolean,
    private val onPlay: (Int, Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val ep = items[i]
        // Without offline support the card gets no download state at all.
        val dl = if (offline == null) {
            null
        } else {
            EpisodeDownload(
                item = unitCopy(offlineItems, movie.slug, season.season_number, ep.episode_number, preferDub),
                preparing = offline.preparing == offline.keyOf(movie.slug, season.season_number, ep.episode_number),
                onDownload = remember(ep, offline, movie, season, preferDub) {
                    EpisodeDownloadTap(ep, offline, movie, season, preferDub)
                },
            )
        }
        // The play callback is likewise remembered on onPlay, season and ep.
        EpisodeCard(ep, dl, remember(onPlay, season, ep) { EpisodePlayCallback(onPlay, season, ep) })
    }
}
