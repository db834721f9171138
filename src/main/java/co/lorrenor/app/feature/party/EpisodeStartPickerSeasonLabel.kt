package co.lorrenor.app.feature.party

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.Season
import co.lorrenor.app.designsystem.fpFontFamily

private class EpisodeStartPickerSeasonLabel(private val season: Season) {
    @Composable
    operator fun invoke() {
        // A title that is empty or only whitespace falls back to the fixed prefix plus
        // season_number passed through faDigits.
        val label: String = season.title.takeIf { title -> !title.isBlank() } ?: ("فصل " + faDigits(season.season_number))
        Text(label, fontFamily = fpFontFamily)
    }
}
