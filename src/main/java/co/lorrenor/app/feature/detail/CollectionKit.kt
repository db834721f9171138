/*
 * Draws a horizontal rail of a collection's posters on a title's detail page and lets the user
 * jump to a sibling title. CollectionRail reads the movie list, finds the current title by its
 * slug and opens the rail scrolled near it. It then emits one CollectionPosterCard per movie,
 * passing whether that card is the current one. The card picks between two looks: the current
 * title is highlighted with a badge, and any other title is pressable and shows a ready-stream
 * dot. CurrentBadge draws the highlight pill for the current card only.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.data.CollectionRef
import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.PosterChips
import co.lorrenor.app.designsystem.railHintCard
import co.lorrenor.app.designsystem.railHintWatch
import co.lorrenor.app.designsystem.rememberRailHint

import coil.compose.AsyncImage

// Card width of the collection posters rail.
val CollectionCardWidth = 124.dp

/** Rail of the titles in a collection. Nothing is drawn when the collection
 *  leads nowhere beyond the current title. */
@Composable
fun CollectionRail(
    collection: CollectionRef,
    currentSlug: String,
    onMovie: (String) -> Unit,
) {
    // The list is read once and used both to find the current index and to fill the rail, so both
    // use the same order.
    val movies = collection.movies
    // Returning here, before any state is remembered, means a hidden rail keeps no scroll state.
    if (!collection.leadsElsewhere(currentSlug)) return
    // Open one card before the current movie so it shows up in the rail.
    val index = movies.indexOfFirst { collection.isCurrent(it, currentSlug) }
    // Worked example: if the current title is at index 3, the rail opens with index 2 first. When
    // the current title is at index 0, or is not found (index is -1), the value is coerced up to
    // 0.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = (index - 1).coerceAtLeast(0))
    // The same hint object goes to railHintWatch on the row and to railHintCard on each card, so
    // the two must share this instance.
    val hint = rememberRailHint(state)

    Column(modifier = Modifier.padding(vertical = 10.dp)) {
        // The count shown in the header is the full list size, so it includes the current title.
        SectionHeader(collectionHeading(collection.title), movies.size)
        Spacer(Modifier.height(10.dp))
        LazyRow(
            state = state,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.railHintWatch(hint),
        ) {
            // The index i is passed to railHintCard so each card reports its own position to the
            // hint.
            itemsIndexed(movies) { i, movie ->
                val current = collection.isCurrent(movie, currentSlug)
                // The click guard ignores the current card and any blank slug, so onMovie never
                // gets an empty slug.
                CollectionPosterCard(
                    movie = movie,
                    isCurrent = current,
                    currentLabel = "همین عنوان",
                    modifier = Modifier.width(CollectionCardWidth).railHintCard(hint, i),
                    onClick = { if (!current && movie.slug.isNotBlank()) onMovie(movie.slug) },
                )
            }
        }
    }
}

/** A collection poster at 2:3. The current movie gets a gradient border, a dark
 *  wash at the top and a badge with [currentLabel]; other posters are
 *  clickable and carry a dot when their stream is ready. */
@Composable
fun CollectionPosterCard(
    movie: MovieCard,
    isCurrent: Boolean,
    currentLabel: String,
    modifier: Modifier = Modifier,
    showPlayIcon: Boolean = false,
    onClick: () -> Unit,
) {
    // One shape is shared by the clip and the border so the border follows the clipped corners.
    val shape = RoundedCornerShape(FpRadius.sm)
    // This gradient draws only the current card's border; CurrentBadge builds its own pill from
    // the same two colours.
    val featured = Brush.linearGradient(listOf(Color(0xFFFF6296), FpColor.brandRed))
    // Only a sibling is a way to keep moving; the live tile sits still.
    val press = modifier.then(if (isCurrent) Modifier else Modifier.springPress(onClick = onClick))
    // The press modifier wraps the caller's modifier, so the width and rail hint apply to the
    // whole card, title included.
    Column(modifier = press) {
        // The height comes from the width at 2:3, so a 124 dp card is 186 dp tall. Clipping before
        // the background keeps the placeholder fill inside the rounded corners while the poster
        // loads.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .then(if (isCurrent) Modifier.border(2.dp, featured, shape) else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the 2:3 box, so posters with other proportions are trimmed rather than
            // letterboxed.
            AsyncImage(
                model = movie.poster_url,
                contentDescription = movieTitle(movie),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The current card never shows the ready dot, even if its stream is ready, because the
            // two branches exclude each other.
            if (isCurrent) {
                // A dark wash behind the badge, fading to clear over the art.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0f to Color(0x8C05070C),
                            0.32f to Color.Transparent,
                        ),
                    ),
                )
                // The badge is centred at the top, over the darkest part of the wash.
                CurrentBadge(
                    currentLabel = currentLabel,
                    showPlayIcon = showPlayIcon,
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 7.dp),
                )
            } else if (movie.stream_is_ready) {
                // An 8 dp dot inset 8 dp from the top-left corner marks a ready stream.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(8.dp)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(FpColor.brandRed),
                )
            }
            // The chips are drawn last in the Box, so they sit above the poster and the wash.
            val chips = Modifier.align(Alignment.BottomCenter)
            PosterChips(year = movie.year, rating = movie.imdb_rating, modifier = chips)
        }
        Spacer(Modifier.height(6.dp))
        // Two lines reserved on every card so the rail's cards never differ.
        Text(
            text = movieTitle(movie),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = if (isCurrent) FontWeight.Bold else null,
            color = if (isCurrent) Color(0xFFFF8FA9) else MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A pill with fully rounded ends (50 percent corners) and a gradient fill that holds the label
 * and, when asked, a play icon.
 */
@Composable
private fun CurrentBadge(currentLabel: String, showPlayIcon: Boolean, modifier: Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(listOf(Color(0xFFFF6296), FpColor.brandRed)))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it carries the text.
        if (showPlayIcon) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = FpTheme.textOnMedia,
            )
            // The 3 dp gap is added only with the icon, so a label-only badge keeps even padding.
            Spacer(Modifier.width(3.dp))
        }
        // A single line with no wrapping keeps the pill one row high, however long the label is.
        Text(
            text = currentLabel,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            color = FpTheme.textOnMedia,
            maxLines = 1,
            softWrap = false,
        )
    }
}
