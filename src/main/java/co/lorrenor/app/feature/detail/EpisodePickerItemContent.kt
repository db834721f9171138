/*
 * Feeds one episode into EpisodeCard, pairing a remembered play callback with an optional download
 * button whose state comes from the OfflineFlow's item list, preparing key and EpisodeDownloadTap.
 */
package co.lorrenor.app.feature.detail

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
@Composable
internal fun EpisodePickerItemContent(
    ep: Episode,
    offline: OfflineFlow?,
    offlineItems: List<OfflineItem>,
    movie: MovieDetail,
    season: Season,
    preferDub: Boolean,
    onPlay: (Int, Int) -> Unit,
) {
        // With no OfflineFlow, dl stays null and the card gets no button slot.
        val dl = if (offline == null) {
            null
        } else {
            // preparing is true only while the flow's preparing key equals this episode's keyOf
            // result.
            EpisodeDownload(
                item = offlineItems.unitCopy(movie.slug, season.season_number, ep.episode_number, preferDub),
                preparing = offline.preparing == offline.keyOf(movie.slug, season.season_number, ep.episode_number),
                onTap = remember(ep, offline, movie, season, preferDub) {
                    // Remembered so the same tap object survives recomposition until one of its
                    // five inputs changes.
                    EpisodeDownloadTap(ep, offline, movie, season, preferDub)
                },
            )
        }
        // The play lambda is remembered on onPlay, season and ep, then passes season and episode
        // numbers.
        EpisodeCard(ep, remember(onPlay, season, ep) { { onPlay(season.season_number, ep.episode_number) } },
            dl?.let { d -> { EpisodeDownloadButton(d) } })
}
