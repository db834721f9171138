package co.lorrenor.app.feature.party

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import co.lorrenor.app.data.WatchingNowItem
import co.lorrenor.app.designsystem.FpColor
import co.lorrenor.app.ui.PartyHubViewModel
import co.lorrenor.app.ui.avatarModel

internal class PartyHubWatchingContent(private val vm: PartyHubViewModel) {

    /**
     * This emits its rows straight into the caller's layout without a container, so the caller
     * must supply a vertical parent.
     */
    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            PulseDot(FpColor.onlineGreen, 8.dp)
            Spacer(Modifier.width(7.dp))
            Text("دوستان در حال تماشا", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))

        if (vm.watchingNow.isEmpty()) {
            Text("الان کسی از دوستانت در حال تماشای گروهی نیست.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        } else {
            vm.watchingNow.forEach { w ->
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(model = avatarModel(w.avatar_url), contentDescription = null,
                        modifier = Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop)
                    Spacer(Modifier.width(10.dp))
                    // Weight 1 lets the text column take only the width left after the avatar and
                    // the fixed-width button, so long names never push the button off the row.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start) {
                        // A blank display name, whether empty or whitespace only, falls back to
                        // the username.
                        Text(w.display_name.ifBlank { w.username }, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(w.movie.title, color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    }
                    // Only the exact kind "solo" starts watching together by item id. Any other
                    // value, including an empty or unknown one, falls through to a join request by
                    // room code.
                    if (w.kind == "solo") {
                        PartyGlassButton("تماشا با هم", Modifier.width(104.dp).height(38.dp),
                            tone = GlassTone.Blue, onClick = { vm.watchSolo(w.id) })
                    } else {
                        PartyGlassButton("پیوستن", Modifier.width(88.dp).height(38.dp),
                            tone = GlassTone.Blue, onClick = { vm.requestJoin(w.room_code) })
                    }
                }
            }
        }
    }
}
