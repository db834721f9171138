/*
 * Draws movie poster tiles and a sideways-scrolling row of them. MovieRow draws nothing for an
 * empty list, adds an optional heading, and places one PosterCard per item, passing each movie's
 * slug to onMovie on tap. PosterCard layers a cropped poster, a bottom overlay, a wishlist heart
 * and a ready-to-stream dot, then puts a fixed two-line title under the image.
 */
package co.lorrenor.app.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import co.lorrenor.app.data.MovieCard
import coil.compose.AsyncImage

/** Poster tile: update_label pill, metadata chips as fallback, wishlist heart, brand stream dot. */
@Composable
fun PosterCard(movie: MovieCard, width: Int = 124, onClick: () -> Unit) {
    // The same width sets both the column and the poster, and the 2:3 ratio sets the poster
    // height, so the default 124dp gives a 186dp-tall poster.
    Column(modifier = Modifier.width(width.dp).clickable(onClick = onClick)) {
        // Box draws its children in order, so the image lies underneath and the overlay, heart and
        // dot are drawn on top of it.
        Box(
            modifier = Modifier
                .width(width.dp)
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(FpRadius.sm))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            AsyncImage(movie.poster_url,
                movie.title,
                Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop)
            // bottom content adapts to update vs metadata mode
            if (movie.update_label.isNotBlank()) {
                // Padding before clip acts as an outer margin and padding after background as
                // inner space, and a 999dp radius gives the short pill fully round ends.
                Text(
                    text = movie.update_label,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 6.dp, vertical = 6.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xEBE53245),
                            Color(0xE0A01830))))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else PosterChips(movie.year, movie.imdb_rating, Modifier.align(Alignment.BottomCenter))
            // The heart gets the movie id and its current wishlist flag; what a tap does is
            // decided inside WishlistHeart.
            WishlistHeart(movie.id,
                movie.in_wishlist,
                Modifier.align(Alignment.TopEnd).padding(6.dp))
            // The brand-colored dot shows only when stream_is_ready is true.
            if (movie.stream_is_ready) Box(Modifier.align(Alignment.TopStart).padding(8.dp).size(8.dp)
                .clip(CircleShape).background(FpColor.brandRed))
        }
        Spacer(Modifier.height(6.dp))
        // The title falls back from title to title_fa to title_en, and minLines = 2 keeps every
        // card the same height so a row lines up.
        Text(movie.title.ifBlank { movie.title_fa.ifBlank { movie.title_en } },
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun MovieRow(title: String, items: List<MovieCard>, onMovie: (String) -> Unit) {
    // With no items, the row draws no heading and takes up no space.
    if (items.isEmpty()) return
    Column(Modifier.padding(vertical = 8.dp)) {
        // A blank title drops both the heading and its spacer.
        if (title.isNotBlank()) {
            Text(title,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
        }
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each card uses the default width, and a tap passes the slug, not the id.
            items(items) { movie ->
                PosterCard(movie) { onMovie(movie.slug) }
            }
        }
    }
}
