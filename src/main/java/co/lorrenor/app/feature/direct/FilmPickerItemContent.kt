/*
 * Draws the film-picker row at list index i, shown as working when busyId matches the card's id,
 * and turns a click into a tagged pick.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.lorrenor.app.data.MediaTagRef
import co.lorrenor.app.data.MovieCard

internal class FilmPickerItemContent(
  private val items: List<MovieCard>,
  private val busyId: Int,
  private val onPick: (MediaTagRef, MovieCard) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, i: Int) {
    val card = items[i]
    val working = busyId == card.id
    // Rebuilt when busyId, onPick or card changes, which are the only values the lambda captures.
    val onClick = remember(busyId, onPick, card) { click@{
      // Picks are ignored while any card is busy
      if (busyId != 0) return@click
      // Any card type other than "series" is sent as "movie".
      val mt = if (card.type == "series") "series" else "movie"
      onPick(MediaTagRef(id = card.id, mediaType = mt), card)
      Unit
    } }
    MovieResultRow(
      card = card,
      working = working,
      onClick = onClick,
    )
  }
}
