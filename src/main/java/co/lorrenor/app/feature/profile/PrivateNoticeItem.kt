/*
 * Lazy-list item that shows the private-profile notice by calling PrivateNotice with p's username,
 * reading nothing else from the profile.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.ProfileDto

/** اطلاع‌رسانیِ پروفایل خصوصی. */
internal class PrivateNoticeItem(private val p: ProfileDto) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PrivateNotice(p.username)
    }

}
