/*
 * Lazy-list item that draws the section header above the profile's lists, pairing a name-based
 * title with the count of vm.lists.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.ProfileDto

/** «لیست‌های X» با تعداد لیست‌ها، سر فهرستِ لیست‌ها. */
internal class ListsHeaderItem(
    private val p: ProfileDto,
    private val vm: UserProfileViewModel,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader(
            "لیست‌های " + p.display_name.ifBlank { p.username },
            vm.lists.size,
        )
    }

}
