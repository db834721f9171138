package co.lorrenor.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import co.lorrenor.app.data.UserCardDto
import co.lorrenor.app.designsystem.FpTheme
import co.lorrenor.app.ui.MyProfileViewModel
import co.lorrenor.app.ui.atName
import co.lorrenor.app.ui.avatarModel

/**
 * Draws one row of a follower or following list; kind "followers" removes the follower, any other
 * kind unfollows.
 */
private class UserItemContent(
    private val items: List<Any?>,
    private val followSheet: MutableState<Boolean?>,
    private val onUser: (Any?) -> Unit,
    private val kind: String,
    private val vm: MyProfileViewModel
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the item at this index is not a UserCardDto.
        val dto = items[index] as UserCardDto
        val shape = RoundedCornerShape(14.dp)
        // Clip comes before background and border so both follow the rounded shape; the last
        // padding sits inside clickable, so the whole card stays tappable.
        val rowModifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp).clip(shape)
            .background(FpTheme.surfaceGhost)
            .border(1.dp, FpTheme.hairlineFaint, shape)
            .clickable(
                onClick = remember(
                    followSheet,
                    onUser,
                    dto,
                ) {
                    {
                        // The sheet is set to false first, then onUser gets only the id, not the
                        // card.
                        followSheet.value = false
                        onUser(dto.id)
                    }
                },
            )
            .padding(10.dp)
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = avatarModel(dto.avatar_url), contentDescription = null,
                modifier = Modifier.size(42.dp).clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name column all leftover width, keeping the action at the row's
            // end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Falls back to username when display_name is empty or only whitespace.
                val name = if (dto.display_name.isBlank()) dto.username else dto.display_name
                Text(
                    text = name,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(
                    text = atName(dto.username),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.5.sp,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Every kind except "followers" gets the second label, matching the unfollow branch
            // below.
            val text = if (kind == "followers") "حذف" else "لغو"
            FollowRowAction(
                text,
                remember(kind, vm, dto) {
                    {
                        // The followers list drops the follower; the following list unfollows.
                        if (kind == "followers") {
                            vm.removeFollower(dto.id)
                        } else {
                            vm.unfollow(dto.id)
                        }
                    }
                },
            )
        }
    }
}
