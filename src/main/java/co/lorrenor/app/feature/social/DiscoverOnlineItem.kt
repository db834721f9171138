/*
 * Builds the Discover screen's row of online users as lazy-list content. DiscoverOnlineRow reads
 * the view model's online list and renders each entry as an OnlineBubble. Tapping a bubble passes
 * that user's id to onUser.
 */
package co.lorrenor.app.feature.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.OnlineUser
import co.lorrenor.app.feature.detail.Reveal
import co.lorrenor.app.ui.PeopleViewModel

// Discover: section label followed by a horizontal row of online users
fun LazyListScope.DiscoverOnlineRow(vm: PeopleViewModel, onUser: (String) -> Unit) {
    // When there are no online users, the whole section, label included, is left out of the list
    // rather than shown empty.
    if (vm.online.isNotEmpty()) item {
        // Passes 1 to Reveal, where the hero section passes 0.
        Reveal(1) {
            SectionLabel("Online movie lovers now")
        }
        Spacer(Modifier.height(10.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Prefixed so the keys stay distinct from the hero row's user ids
            items(vm.online, key = { "on" + it.id }) { u -> OnlineBubble(u, onUser) }
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable fun OnlineBubble(u: OnlineUser, onUser: (String) -> Unit) {
    // Clip comes before clickable so that the tap feedback follows the rounded corners. The 2dp
    // inner padding leaves 62 - 2 * 2 = 58dp, which is exactly the avatar's width.
    Column(Modifier.width(62.dp).clip(RoundedCornerShape(14.dp)).clickable { onUser(u.id) }.padding(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box {
            // The 11dp status dot is placed after the avatar, so it draws over the avatar's
            // bottom-end corner, with a 2dp border in UImmersiveStart around it.
            Avatar(u.name, u.avatarColor, u.initials, Modifier.size(58.dp)); Box(Modifier.align(Alignment.BottomEnd).size(11.dp).clip(CircleShape).background(UOnline).border(2.dp, UImmersiveStart, CircleShape))
        }
        // Only the result of firstName is shown, cut to one line with an ellipsis.
        Text(firstName(u.name), color = UInk, fontSize = 10.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
