package co.lorrenor.app.feature.detail

import co.lorrenor.app.data.Episode
import co.lorrenor.app.data.Season

/** Per-item play-tap lambda: plays the given episode of the season. */
internal class EpisodePlayCallback(
    private val onPlay: (Int, Int) -> Unit,
    private val season: Season,
    private val ep: Episode,
) : () -> Unit {
    /**
     * Arguments go in the order season number, then episode number.
     */
    override fun invoke() = onPlay(season.season_number, ep.episode_number)
}
