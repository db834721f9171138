/*
 * Shows a list's movies as a three-column poster grid in a LazyColumn, always ending with a dashed
 * add tile. ListDetailBody puts the movies and one null placeholder in a single list, splits it
 * into rows of three, and turns each entry into either AddFilmTile or a clickable poster with its
 * title. The caller supplies all callbacks: onMovie handles poster taps, and the optional onAdd
 * and onRemove decide what the add tile does and whether each poster gets a remove button drawn
 * with RemoveGlyph.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import co.lorrenor.app.data.MovieCard
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.panelOf

import coil.compose.AsyncImage

@Composable
internal fun ListDetailBody(
    movies: List<MovieCard>,
    onMovie: (MovieCard) -> Unit,
    onAdd: (() -> Unit)? = null,
    onRemove: ((MovieCard) -> Unit)? = null,
) {
    // The movies followed by a trailing add-film tile, laid out three per row.
    val tiles = buildList<MovieCard?> {
        // Keeps the movies in their given order; the element type is nullable so that null can
        // stand for the add tile.
        movies.forEach { add(it) }
        // Exactly one null is appended, so an empty movie list still renders one row holding only
        // the add tile.
        add(null) // add-film tile
    }
    val cols = 3
    // chunked makes rows of up to three entries; for example, 4 movies plus the tile make 5
    // entries, split into rows of 3 and 2.
    val rows = tiles.chunked(cols)
    LazyColumn {
        // Each lazy item is a whole row rather than a single movie, so rows are composed as they
        // scroll into view.
        items(rows) { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the final row can hold the null, and it is always that row's last entry.
                rowItems.forEach { m ->
                    if (m == null) {
                        // With onAdd null the tile is still shown and clickable, but a tap does
                        // nothing.
                        AddFilmTile(
                            modifier = Modifier.weight(1f),
                            onClick = onAdd ?: {},
                        )
                    } else Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .clickable { onMovie(m) },
                    ) {
                        // Poster with a delete ✕ pinned to its top-right corner.
                        Box {
                            // Crops to 2:3, the same ratio as the add tile, so both kinds of tile
                            // in a row have equal height; the surface3 background shows wherever
                            // the image has not painted.
                            AsyncImage(
                                model = m.poster_url,
                                contentDescription = m.title,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(2f / 3f)
                                    .clip(RoundedCornerShape(14.dp))
                                    .border(1.dp, FpTheme.hairline, RoundedCornerShape(14.dp))
                                    .background(FpTheme.surface3),
                                contentScale = ContentScale.Crop,
                            )
                            // The remove button exists only when a remove callback is given; a tap
                            // on it goes to onRemove, not to the surrounding poster click.
                            if (onRemove != null) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(5.dp)
                                        .size(24.dp)
                                        .clip(CircleShape)
                                        .background(panelOf(Color(0xE6141018)))
                                        .border(1.dp, FpTheme.hairlineStrong, CircleShape)
                                        .semantics { contentDescription = "حذف از لیست" }
                                        .clickable { onRemove(m) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    RemoveGlyph()
                                }
                            }
                        }
                        // Falls back from title to title_fa and then to title_en whenever the
                        // earlier value is blank; if all three are blank the label is empty.
                        Text(
                            text = m.title.ifBlank { m.title_fa }.ifBlank { m.title_en },
                            fontSize = 10.5.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(start = 2.dp, top = 5.dp, end = 2.dp),
                        )
                    }
                }
                // Pad the last partial row so a tile keeps its column width.
                repeat(cols - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
            // Sits inside the item after the Row, so every row, the last one included, is followed
            // by a 12dp gap.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Width comes from the caller's modifier (weight 1 in the grid) and the 2:3 ratio gives the
 * height.
 */
@Composable
fun AddFilmTile(modifier: Modifier, onClick: () -> Unit) {
    // Poster-shaped (2:3) tile with a dashed accent outline.
    val fill = panelOf(FpTheme.surface2.copy(alpha = 0.30f))
    // Used both for the outline, at 72% alpha, and for the icon tint.
    val gold = FpTheme.gold
    Box(
        modifier = modifier
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(14.dp))
            .drawBehind {
                // Insetting the rect by 3dp keeps the 2.5dp stroke, which is centred on the path,
                // inside the clip; its outer edge lies 1.75dp from the border. On a 90px tile at
                // density 1 the rect is 84px wide.
                val inset = 3.dp.toPx()
                val radius = 14.dp.toPx()
                drawRoundRect(
                    color = gold.copy(alpha = 0.72f),
                    topLeft = Offset(inset, inset),
                    size = Size(size.width - inset * 2, size.height - inset * 2),
                    cornerRadius = CornerRadius(radius, radius),
                    style = Stroke(
                        width = 2.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(12f, 9f), 0f,
                        ),
                    ),
                )
            }
            .background(fill)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Outlined.Add, contentDescription = "Add film",
            tint = gold,
            modifier = Modifier.size(30.dp),
        )
    }
}

// Small white ✕ drawn as two diagonal strokes.
@Composable
fun RemoveGlyph() {
    Canvas(Modifier.size(14.dp)) {
        val sw = 3.dp.toPx()
        // The endpoints sit at a quarter and three quarters of the width on both axes, which
        // relies on the square 14dp canvas; at 14px each line runs from 3.5 to 10.5px.
        val p = size.width * 0.25f
        val q = size.width * 0.75f
        drawLine(Color.White, Offset(p, p), Offset(q, q), strokeWidth = sw)
        drawLine(Color.White, Offset(q, p), Offset(p, q), strokeWidth = sw)
    }
}
