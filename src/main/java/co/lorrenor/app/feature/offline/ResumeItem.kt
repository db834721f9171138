/*
 * Renders one resume entry as a ContinueCard whose click passes that title's id to onPlay.
 */
package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.ResumeItem(resume: SavedTitle, onPlay: (String) -> Unit) {
    ContinueCard(resume) { onPlay(resume.id) }
}
