package co.lorrenor.app.feature.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import co.lorrenor.app.data.FriendItem
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.designsystem.FpRadius
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.designsystem.WaterDropCta
import co.lorrenor.app.ui.MovieDetailViewModel
import co.lorrenor.app.ui.atName

import coil.compose.AsyncImage

/**
 * Row content for a lazy list built by item count: each call renders the friend at that index and
 * either a send button or a spinner.
 */
private class RecommendItemContent(
    private val items: List<FriendItem>,
    private val vm: MovieDetailViewModel,
    private val messageState: MutableState<String?>,
    private val busyIdState: MutableState<Int>,
    private val statusState: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items; a list count larger than items throws here.
        val item: FriendItem = items[index]

        // Clip comes before background so the fill takes the rounded shape; the border uses the
        // same radius.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(FpRadius.sm))
                    .background(FpTheme.surface1)
                    .border(1.dp, FpColor.glassBorder, RoundedCornerShape(FpRadius.sm))
                    .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The surfaceVariant fill shows inside the circle while the avatar loads or if it
            // fails to load.
            AsyncImage(
                model = item.avatar_url,
                contentDescription = null,
                modifier =
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            // The weight takes the width left over after the avatar and the button, so a long name
            // stays within that space.
            Column(Modifier.weight(1f)) {
                Text(
                    item.display_name,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    atName(item.username),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Show a spinner while this friend's recommendation is being sent
            if (busyIdState.value == item.id) {
                // While this friend's id is busy, the button is not shown, so the send cannot be
                // tapped again for the same friend.
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = MaterialTheme.colorScheme.primary,
                )
            } else {
                // The action is rebuilt only when item, vm or messageState changes, and again
                // whenever the spinner branch has replaced it.
                val send: RecommendSendAction = remember(item, vm, messageState) {
                    RecommendSendAction(
                        item = item,
                        vm = vm,
                        busyIdState = busyIdState,
                        messageState = messageState,
                        statusState = statusState,
                    )
                }
                WaterDropCta(
                    text = "ارسال",
                    onClick = send,
                )
            }
        }
    }
}
