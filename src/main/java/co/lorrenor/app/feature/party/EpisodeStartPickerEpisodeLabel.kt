package co.lorrenor.app.feature.party

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.Episode
import co.lorrenor.app.designsystem.fpFontFamily

private class EpisodeStartPickerEpisodeLabel(private val episode: Episode) {
    @Composable
    operator fun invoke() {
        // The label is built only from episode_number through faDigits. The episode's own title is
        // not shown.
        Text("قسمت " + faDigits(episode.episode_number), fontFamily = fpFontFamily)
    }
}
