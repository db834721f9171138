package co.lorrenor.app.feature.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import co.lorrenor.app.data.MovieCard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * Content of one spotlight rail item: the poster shrinks, fades and slides
 * according to its distance from the viewport centre. Tapping the centred
 * poster opens the movie; tapping any other one scrolls it to the centre.
 */
internal class SpotlightItemContent(
    private val items: List<MovieCard>,
    private val count: Int,
    private val posterW: Float,
    private val railState: LazyListState,
    private val centeredVirtual: State<Int>,
    private val onMovie: (String) -> Unit,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The virtual index wraps onto the list, so count must be positive and no larger than
        // items.size. With count 5, index 12 shows item 2.
        val poster = items[index % count]
        // Only this exact virtual index counts as centred, not other copies of the same movie.
        val isCenter = index == centeredVirtual.value

        // The centred poster draws above its neighbours wherever they overlap.
        Box(
            modifier = Modifier
                .zIndex(if (isCenter) 1f else 0f)
                .width(posterW.dp)
                .aspectRatio(1f / 1.5f)
                .graphicsLayer {
                    // Each item's own distance from the current viewport centre,
                    // normalised to its size, drives its depth.
                    val li = railState.layoutInfo
                    val center =
                        (li.viewportStartOffset + li.viewportEndOffset) / 2f
                    val item = li.visibleItemsInfo.firstOrNull { it.index == index }
                    // An item not yet laid out falls back to the viewport centre, so it shows at
                    // full size and opacity with no shift.
                    val itemCenter = item?.let { it.offset + it.size / 2f } ?: center
                    // This avoids dividing by zero for an item measured at zero size.
                    val itemSize = item?.size?.toFloat()?.takeIf { it > 0 } ?: 1f
                    // With a size of 300 and an offset of 150, distance is 0.5, giving a scale of
                    // 0.84 and an alpha of 0.79. Past one item size the value stays at 1.
                    val distance = (abs(itemCenter - center) / itemSize).coerceIn(0f, 1f)
                    val scale = 1f - RAIL_FAR_SCALE * distance
                    scaleX = scale
                    scaleY = scale
                    alpha = 1f - RAIL_FAR_ALPHA * distance
                    // The offset between item centre and viewport centre shifts
                    // the whole poster horizontally — the coverflow "slide".
                    translationX = (center - itemCenter) * RAIL_SLIDE
                },
            contentAlignment = Alignment.TopStart,
        ) {
            SpotlightPoster(card = poster, selected = isCenter, onClick = {
                if (isCenter) onMovie(poster.slug)
                else scope.launch { railState.animateCenterItem(index) }
            })
        }
    }
}

// Coverflow depth tuning, applied per item according to its own distance from
// the viewport centre: each item shrinks and fades with distance, and slides
// by a fraction of that offset.
private const val RAIL_FAR_SCALE = 0.32f   // a far item sits 32% smaller
private const val RAIL_FAR_ALPHA = 0.42f   // a far item fades by 42%
private const val RAIL_SLIDE = 0.10f       // fraction of the centre offset applied as horizontal shift
