package co.lorrenor.app.feature.party

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import co.lorrenor.app.data.MovieDetail

/**
 * Writes picker changes straight into the caller-owned state. A season change always resets the
 * episode to 1.
 */
@Composable
internal fun PartyInviteSheetEpisodePicker(
    movie: MovieDetail,
    seasonIdx: MutableIntState,
    episodeNo: MutableIntState,
) {
    EpisodeStartPicker(
        movie = movie,
        seasonIdx = seasonIdx.intValue,
        episodeNo = episodeNo.intValue,
        // Switching season restarts from the first episode
        onSeasonChange = { i -> seasonIdx.intValue = i; episodeNo.intValue = 1 },
        onEpisodeChange = { i -> episodeNo.intValue = i },
    )
}
