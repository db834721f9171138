package co.lorrenor.app.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.data.WatchMessage
import co.lorrenor.app.ui.PartyRoomViewModel
import co.lorrenor.app.ui.avatarModel

import coil.compose.AsyncImage

/** A chat row inside the chat LazyColumn: system notices centered, others' messages with avatar and name. */
@Composable
internal fun LazyItemScope.ChatMessageItem(
    items: List<WatchMessage>,
    index: Int,
    roomVm: PartyRoomViewModel,
) {
    val m = items[index]
    // With no room state or viewer, myId is -1, so only a message whose user_id is -1 would count
    // as mine.
    val myId = roomVm.state?.me?.viewer_id ?: -1
    // System notices skip the ownership check and show as small centered text with no bubble or
    // avatar.
    if (m.kind == "system") {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Text(
                m.body,
                color = Color(0xFF8B94A6),
                fontSize = 10.5.sp,
                textAlign = TextAlign.Center,
            )
        }
    } else {
        // Own messages align to the end and get no avatar column; everyone else's align to the
        // start.
        val mine = m.user_id == myId
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        ) {
            // Other people's messages show their avatar and a short name on the left.
            if (!mine) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    AsyncImage(
                        model = avatarModel(m.sender?.avatar_url),
                        contentDescription = null,
                        modifier = Modifier.size(26.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    // Names are cut to 8 characters, e.g. "Moviegoer" shows as "Moviegoe"; a
                    // missing sender or name shows empty text.
                    Text(
                        m.sender?.display_name?.take(8) ?: "",
                        color = Color(0xFF8B94A6),
                        fontSize = 8.5.sp,
                        maxLines = 1,
                    )
                }
                Spacer(Modifier.width(6.dp))
            }
            // Order matters: clip comes before background so the fill is rounded, the border
            // reuses the same shape, and padding comes last so text sits inside it.
            Text(
                m.body,
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(if (mine) 0x2E2F7BFF else 0x14FFFFFF))
                    .border(1.dp, Color(if (mine) 0x3D57A1FF else 0x1AFFFFFF), RoundedCornerShape(14.dp))
                    .padding(horizontal = 11.dp, vertical = 7.dp),
                color = Color(0xFFEAF1FF),
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
    }
}
