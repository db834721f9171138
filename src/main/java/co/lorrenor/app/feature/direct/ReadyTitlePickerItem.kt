/*
 * Draws one picker row for a given list index: a poster thumbnail, the title over a type and year
 * line, and a trailing action label or spinner. The class holds the whole list, the busy id and
 * the pick callback, and each call to invoke reads its item from that list by index. A busyId of
 * zero lets every row be tapped. Any other value disables all rows and shows the spinner on the
 * row whose movie_id matches.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.WpTitleItem
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.fpFontFamily
import coil.compose.AsyncImage

/** One row of the ready-title picker sheet, invoked for each index of a LazyColumn items block.
 *  Rows are clickable only while no title is busy; the busy row shows a progress indicator. */
class ReadyTitlePickerItem(
    private val items: List<WpTitleItem>,
    private val busyId: Int,
    private val onPick: (WpTitleItem) -> Unit,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so code inside an items block can call
     * it with just an index.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within the list's bounds, or this throws, so the items block count has
        // to match items.size.
        val item = items[index]
        // The click lambda is remembered with onPick and item as keys, so recomposition reuses it
        // until either of them changes.
        Row(
            Modifier.fillMaxWidth()
                .clickable(enabled = busyId == 0, onClick = remember(onPick, item) {
                    { onPick(item) }
                })
                .padding(horizontal = 18.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The box is a fixed 44 by 63 dp with 8 dp rounded corners, and its background shows
            // wherever the image has not drawn, such as before it loads.
            Box(
                Modifier.size(width = 44.dp, height = 63.dp)
                    .clip(RoundedCornerShape(8.dp)).background(Dm.well),
                contentAlignment = Alignment.TopStart,
            ) {
                // Crop scales the poster to cover the whole box and trims the overflow; a null
                // contentDescription keeps it out of accessibility announcements.
                AsyncImage(
                    model = item.poster_url,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // weight(1f) gives this column all the width the poster and trailing element leave, so
            // a long title is ellipsized instead of pushing the trailing element out.
            Column(Modifier.weight(1f)) {
                Text(item.title,
                    color = FpTheme.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    fontFamily = fpFontFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1)
                Spacer(Modifier.height(3.dp))
                Text(buildString {
                    // Any type other than exactly "series", including an empty string, gets the
                    // second label.
                    append(if (item.type == "series") "سریال" else "فیلم")
                    // A year of zero or less is left out, so such an item shows only the type
                    // label with no separator.
                    if (item.year > 0) { append(" · "); append(faNum(item.year)) }
                }, color = Dm.faint, fontSize = 11.5.sp,
                    fontFamily = fpFontFamily)
            }
            // Only the row whose movie_id equals busyId shows the spinner; the other rows keep
            // their label but are disabled.
            if (busyId == item.movie_id)
                CircularProgressIndicator(Modifier.size(16.dp),
                    color = Dm.rose, strokeWidth = 2.dp)
            else
                Text("بزن بریم",
                    color = Dm.rose, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                    fontFamily = fpFontFamily)
        }
    }
}
