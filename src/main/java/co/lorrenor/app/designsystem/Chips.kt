/*
 * Composes small label chips that overlay poster cards. GlassChip wraps any row content in a
 * rounded capsule, and ImdbChip, YearChip and TypeChip fill it with one-line ChipText labels.
 * PosterChips places the rating chip at the start and the year chip at the end of a full-width
 * row, leaving out absent or non-positive values. Nothing is stored between calls; each chip is
 * built only from its arguments.
 */
package co.lorrenor.app.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Chip overlays shown on poster cards. */

/** Pill-shaped glass capsule with 7dp horizontal and 2dp vertical padding. */
@Composable
fun GlassChip(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = modifier.glassOnImage(RoundedCornerShape(50))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
private fun ChipText(text: String, color: Color = Color.White, bold: Boolean = false) {
    // softWrap false with Clip keeps the label on a single line, so text wider than the chip is
    // cut off instead of making the chip taller.
    Text(
        text,
        color = color,
        fontSize = 10.sp,
        fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
        lineHeight = 12.sp,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}

/** IMDb chip: star + rating with one decimal. */
@Composable
fun ImdbChip(rating: Double, modifier: Modifier = Modifier) {
    GlassChip(modifier) {
        ChipText("★", FpColor.imdbGold)
        Spacer(Modifier.width(2.dp))
        // Locale.US gives a dot decimal separator and Latin digits whatever the device locale; for
        // example, 8.46 is shown as "8.5".
        ChipText(String.format(Locale.US, "%.1f", rating), bold = true)
    }
}

@Composable
fun YearChip(year: Int, modifier: Modifier = Modifier) {
    GlassChip(modifier) { ChipText(year.toString()) }
}

/** Type chip (فیلم / سریال). */
@Composable
fun TypeChip(isSeries: Boolean, modifier: Modifier = Modifier) {
    GlassChip(modifier) { ChipText(if (isSeries) "سریال" else "فیلم") }
}

/** IMDb-left / year-right row, padding 5, space-between; nothing is shown when neither value is positive. */
@Composable
fun PosterChips(year: Int?, rating: Double?, modifier: Modifier = Modifier) {
    // A null value counts as 0; for example, year null and rating 0.0 return here, so not even the
    // padded row is composed.
    if ((rating ?: 0.0) <= 0.0 && (year ?: 0) <= 0) return
    Row(
        modifier.fillMaxWidth().padding(5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The 1dp spacer keeps two children in the row, so SpaceBetween still pushes the year chip
        // to the end when the rating is missing.
        if (rating != null && rating > 0.0) ImdbChip(rating) else Spacer(Modifier.width(1.dp))
        if (year != null && year > 0) YearChip(year) else Spacer(Modifier.width(1.dp))
    }
}
