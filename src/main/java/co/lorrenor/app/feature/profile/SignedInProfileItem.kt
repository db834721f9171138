/*
 * Emits one lazy-list item for the signed-in member's profile screen. It does not show dialogs or
 * tab content itself. Clicks set caller-owned MutableState flags (follow sheet, avatar picker,
 * edit, request, selected tab), call the caller's navigation lambdas, or start view-model loads,
 * and the caller reacts to those states.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.designsystem.BarInsets
import co.lorrenor.app.feature.detail.Reveal
import co.lorrenor.app.ui.MyProfileViewModel

/**
 * The member's head: cover & avatar header, edit / settings buttons,
 * highlights strip and the notes / wishlist / history / comment tabs.
 */
internal fun LazyListScope.SignedInProfileItem(
    profile: ProfileDto,
    viewModel: MyProfileViewModel,
    followSheet: MutableState<String?>,
    tab: MutableState<Int>,
    avatarPickerOpen: MutableState<Boolean>,
    insets: BarInsets,
    editOpen: MutableState<Boolean>,
    onSettings: () -> Unit,
    onPeople: () -> Unit,
    onWatchParty: () -> Unit,
    onWallet: () -> Unit,
    requestOpen: MutableState<Boolean>,
) {
    // Click lambdas capture v, so every load goes to the view model instance that was passed in.
    val v = viewModel

    // The review count comes from v.lists.size, not profile.counts. The avatar letter falls back
    // to the username when the display name is blank: display name "  " and username "sam" give
    // "s". A follower or following click sets followSheet to the same key it passes to
    // loadFollowList, so the sheet and the loaded list always agree.
    item {
        // Header
        ProfileHeaderBlock(
            coverUrl = profile.cover_url,
            displayName = profile.display_name,
            bio = profile.bio,
            reviewCount = v.lists.size,
            followerCount = profile.counts.followers,
            followingCount = profile.counts.following,
            avatarContent = {
                AvatarButton(
                    url = profile.avatar_url,
                    letter = profile.display_name.ifBlank { profile.username }.take(1),
                    size = 78.dp,
                    neonRing = false,
                    onClick = { avatarPickerOpen.value = true },
                )
            },
            subLinkContent = {
                ProfileSubLinkStrip(insets = insets)
            },
            onFollowersClick = { followSheet.value = "followers"; v.loadFollowList("followers") },
            onFollowingClick = { followSheet.value = "following"; v.loadFollowList("following") },
        )

        // Edit profile + Settings — side by side under the header.
        Spacer(Modifier.height(16.dp))
        // Both buttons use weight(1f), so they split the row's width equally after the 8dp gap.
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MainButton(
                text = "ویرایش پروفایل",
                modifier = Modifier.weight(1f),
                secondary = false,
                onClick = { editOpen.value = true },
            )
            MainButton(
                text = "تنظیمات",
                modifier = Modifier.weight(1f),
                secondary = false,
                onClick = onSettings,
            )
        }
        Spacer(Modifier.height(18.dp))

        // Highlights: searchers, watch party, wallet, request.
        Reveal(index = 1) {
            // Request is the only highlight handled here, by raising requestOpen; the other three
            // go to the caller's callbacks.
            HighlightsRow(
                onSearchers = onPeople,
                onWatchParty = onWatchParty,
                onWallet = onWallet,
                onRequest = { requestOpen.value = true },
            )
        }
        Spacer(Modifier.height(20.dp))

        // Tabs
        val sel = tab.value
        // Index 0 and any index above 4 start no load. Every callback with index 1 to 4 calls its
        // loader again, with no check for data already loaded.
        ProfileTabs(
            selected = sel,
            onSelected = {
                tab.value = it
                // Load the content of the newly selected tab.
                when (it) {
                    1 -> v.loadNotes()
                    2 -> v.loadWishlist()
                    3 -> v.loadHistory()
                    4 -> v.loadComments()
                }
            },
        )
        Spacer(Modifier.height(14.dp))
    }
}
