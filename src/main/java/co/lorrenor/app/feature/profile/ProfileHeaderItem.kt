/*
 * Builds the profile header as one lazy-list item from the ProfileDto p. Most counts come from p,
 * but the list count is read from vm. Follower and following taps open people lists through vm,
 * and the gift action depends on whether session is logged in.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.ui.SessionViewModel

/** سربرگ پروفایل + نوار عنوان/دکمه‌ها (زیر status bar). */
internal class ProfileHeaderItem(
    private val p: ProfileDto,
    private val vm: UserProfileViewModel,
    private val session: SessionViewModel,
    private val onLogin: () -> Unit,
    private val onBack: () -> Unit,
    private val onMore: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Both children of the Box share TopStart alignment, so the title bar column is drawn over
        // the top of the header block instead of below it.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            ProfileHeaderBlock(
                coverUrl = p.cover_url,
                displayName = p.display_name,
                bio = p.bio,
                listCount = vm.listCount,
                followersCount = p.counts.followers,
                followingCount = p.counts.following,
                banner = ProfileHeaderContent(p),
                {},
                onFollowers = {
                    if (p.relationship?.follow_lists_visible != false) vm.openPeople("followers")
                },
                onFollowing = {
                    if (p.relationship?.follow_lists_visible != false) vm.openPeople("following")
                },
            )
            Column(
                modifier = Modifier.statusBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ProfileTitleBar(
                    username = p.username,
                    tier = p.tier,
                    // ناوبری برگشت.
                    back = BackButtonContent(onBack),
                    more = MoreButtonContent(onMore),
                    onGift = if (!p.is_self && p.tier == "none")
                        {
                            {
                                if (session.isLoggedIn()) vm.openGift() else onLogin()
                            }
                        } else {
                            null
                        },
                )
            }
        }
    }

}
