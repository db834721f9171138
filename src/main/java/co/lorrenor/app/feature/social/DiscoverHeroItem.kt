/*
 * Builds the Discover screen's hero section as lazy-list content. DiscoverHeroHeader adds one item
 * that holds a label and a horizontal row, and each entry of the hero list becomes a
 * HeroMatchCard. A tap on a card's body passes the user's id to onUser. The card's corner button
 * instead asks the PeopleViewModel to dismiss that user.
 */
package co.lorrenor.app.feature.social

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import co.lorrenor.app.data.DiscoverUser
import co.lorrenor.app.feature.detail.Reveal
import co.lorrenor.app.ui.PeopleViewModel

// Discover: section label followed by a horizontal row of hero match cards
fun LazyListScope.DiscoverHeroHeader(hero: List<DiscoverUser>, vm: PeopleViewModel, onUser: (String) -> Unit) {
    // The label, the row and the spacers share one list item, so the outer list treats the whole
    // section as a single entry.
    item {
        Reveal(0) {
            SectionLabel("Your type of cinephiles")
        }
        Spacer(Modifier.height(10.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // User ids serve as row keys, so they must be unique within hero, because Compose
            // rejects duplicate keys in one lazy layout.
            items(hero, key = { it.id }) { u -> HeroMatchCard(u, vm, onUser) }
        }
        Spacer(Modifier.height(20.dp))
    }
}

@Composable fun HeroMatchCard(u: DiscoverUser, vm: PeopleViewModel, onUser: (String) -> Unit) {
    Box(Modifier.width(104.dp).clip(RoundedCornerShape(18.dp)).clickable { onUser(u.id) }) {

        Column {
            // An empty posterColors list falls back to the two theme colors, so the brush always
            // has colors to build from.
            Box(Modifier.height(120.dp).fillMaxWidth().background(u.posterColors.ifEmpty { listOf(UNavyMid, ULine) }.avatarBrush()), contentAlignment = Alignment.BottomCenter) {
                // The 54dp translucent disc behind the 48dp avatar leaves a ring of (54 - 48) / 2
                // = 3dp around it.
                Box(Modifier.size(54.dp).clip(CircleShape).background(Color(0xFF08080C).copy(alpha = 0.55f)), contentAlignment = Alignment.Center) {
                    Avatar(u.name, u.avatarColor, u.initials, Modifier.size(48.dp))
                }
            }
            Column(Modifier.padding(horizontal = 9.dp, vertical = 11.dp)) {
                Text(u.name, color = UInk, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("@${u.username}", color = UMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(7.dp))
                SignaturePill(u.signature, font = 8.sp, hPad = 7.dp, vPad = 3.dp)
            }
        }
        // This button is declared after the Column, so it is drawn on top, inset 8dp from the
        // Box's top-start corner. Its own clickable takes the tap, so dismissing a user does not
        // also open that user.
        Box(Modifier.padding(8.dp).size(22.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)).clickable { vm.dismissDiscover(u.id) }, contentAlignment = Alignment.Center) { Icon(ULucide.X, null, tint = UInk, modifier = Modifier.size(11.dp)) }
    }
}
