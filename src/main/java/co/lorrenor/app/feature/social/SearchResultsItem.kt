/*
 * Draws one row of a lazy list of user search results: the class is itself the composable
 * item-content function, holding the result list and a tap callback. When the lazy list invokes it
 * with an index, it renders a tappable card with the user's avatar, display name and @-handle, and
 * reports the tapped username through the callback.
 */
package co.lorrenor.app.feature.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.data.UserCardDto
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.ui.atName
import co.lorrenor.app.ui.avatarModel

import coil.compose.AsyncImage

internal class SearchResultsItem(
    private val items: List<UserCardDto>,
    private val onUser: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be within 0 until items.size, so the lazy list's item count has to come from this
        // same list; with a count of 5 and 4 items, i = 4 throws IndexOutOfBoundsException.
        val r = items[i]
        // Clip and background come before clickable so the press ripple stays inside the rounded
        // corners; the first padding lies outside the tappable area and the final 10dp padding
        // inside it.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(FpRadius.sm))
                .background(FpTheme.surfaceGhost)
                .border(1.dp, FpTheme.hairlineFaint, RoundedCornerShape(FpRadius.sm))
                .clickable { onUser(r.username) }
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Crop fills the 44dp circle without distortion, and the surfaceVariant background
            // shows while the image loads or when none is drawn.
            AsyncImage(
                model = avatarModel(r.avatar_url),
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(11.dp))
            Column {
                // A display name that is empty or only whitespace falls back to the username, e.g.
                // "  " shows the username.
                Text(if (r.display_name.isBlank()) r.username else r.display_name, fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp, maxLines = 1)
                Text(atName(r.username), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
            }
        }
    }
}
