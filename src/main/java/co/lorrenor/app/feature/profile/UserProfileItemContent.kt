package co.lorrenor.app.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import co.lorrenor.app.data.ProfileListCard
import co.lorrenor.app.ui.SessionViewModel

// Renders one row of list cards; a single card is paired with an equally weighted spacer.
internal class UserProfileItemContent(
    private val items: List<List<ProfileListCard>>,
    private val vm: UserProfileViewModel,
    private val session: SessionViewModel,
    private val onLogin: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An empty inner list renders an empty padded row with no spacer.
        val list = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            list.forEach { card ->
                ListCard(
                    title = card.title,
                    itemCount = card.item_count,
                    covers = card.covers,
                    isLiked = card.is_liked,
                    likeCount = card.like_count,
                    onClick = { vm.openList(card.id, tmdbId = null, mediaType = null) },
                    onLoginRequired = {
                        if (session.state.value.isLoggedIn) {
                            // The like is applied only when logged in; otherwise login is
                            // requested and the like is dropped.
                            vm.toggleListLike(card)
                        } else {
                            onLogin()
                        }
                    },
                    modifier = Modifier.weight(1f),
                )
            }
            // A lone card would otherwise take the whole row; the equally weighted spacer keeps it
            // at half width, matching cards in two-card rows.
            if (list.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
