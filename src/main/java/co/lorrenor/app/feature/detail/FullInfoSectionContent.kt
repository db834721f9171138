package co.lorrenor.app.feature.detail

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.data.PersonRef

/** مشخصات: كارگردان / كشور / زبان اصلي / مدت / رده سني / کالکشن. */
internal class FullInfoSectionContent(
    private val movie: MovieDetail,
    private val onDirector: (PersonRef) -> Unit
) : Function3<AnimatedVisibilityScope, Composer?, Int, Unit> {

    override fun invoke(scope: AnimatedVisibilityScope, composer: Composer?, changed: Int) {
        Column(Modifier.fillMaxWidth().padding(start = 6.dp, top = 10.dp, end = 6.dp),
        Arrangement.Top, Alignment.Start) {
        // The linked directors list wins; the plain director text is shown only when that list is
        // empty.
        if (movie.directors.isNotEmpty()) {
            DirectorsInfoRow(movie.directors, onDirector, composer, 0)
        } else {
            InfoRow("کارگردان", movie.director, composer, 6)
        }
        InfoRow("کشور", movie.country, composer, 6)
        InfoRow("زبان اصلی", movie.original_language, composer, 6)
        val duration = movie.duration_minutes
        // Series get the per-episode label. A null or non-positive duration gives an empty value,
        // e.g. 0 or null → "".
        InfoRow(if (movie.is_series) "مدت هر قسمت" else "مدت",
                if (duration != null && duration > 0) { "${faNum(duration)} دقیقه" } else { "" },
                composer, 0)
        InfoRow("رده سنی", movie.age_rating, composer, 6)

        // The release-status row exists only for series.
        if (movie.is_series) {

            InfoRow("وضعیت پخش", movie.release_status, composer, 6)
        }

        val collection = movie.collection
        // The collection row is skipped when the collection is null or its title is blank or
        // whitespace.
        if (collection != null) {
            if (collection.title.isNotBlank()) {

                InfoRow("کالکشن", collection.title, composer, 6)
            }
        }}
    }
}
