package co.lorrenor.app.feature.party

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import co.lorrenor.app.data.WpHistoryItem
import co.lorrenor.app.designsystem.panelOf
import co.lorrenor.app.ui.PartyHubViewModel

import coil.compose.AsyncImage

/**
 * Lists the group-watch history from vm.history. Rows marked rejoinable get a button that passes
 * that entry's room_code to onLobby.
 */
@Composable
internal fun PartyHubScreenHistoryContent(vm: PartyHubViewModel, onLobby: (String) -> Unit) {
    Text("تاریخچهٔ تماشای گروهی", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    // With no history, one hint line is shown in place of the rows.
    if (vm.history.isEmpty()) {
        Text("هنوز تماشای گروهی نداشته‌ای.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    } else {
        vm.history.forEach { h: WpHistoryItem ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The poster is a fixed 40×58 dp, cropped to fill. The panel background shows
                // behind it until an image is drawn.
                AsyncImage(
                    model = h.movie.poster_url,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp, 58.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(panelOf(Color(0xFF0E1626))),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the title column the leftover width, so the 88 dp button is
                // never squeezed. Long titles are cut to one line.
                Column(Modifier.weight(1f)) {
                    Text(h.movie.title, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Any role other than exactly "host" is shown as guest.
                    Text(
                        if (h.role == "host") "میزبان بودید" else "مهمان بودید",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
                    )
                }
                // Entries that are not rejoinable show no button, and the text column fills the
                // row.
                if (h.rejoinable) {
                    PartyGlassButton("بازگشت", Modifier.width(88.dp).height(38.dp),
                        tone = GlassTone.Blue, onClick = { onLobby(h.room_code) })
                }
            }
        }
    }
}
