/*
 * Click handler object that opens the given list card by passing it to vm.openList.
 */
package co.lorrenor.app.feature.profile

import co.lorrenor.app.data.ProfileListCard

/** باز کردن لیست. */
internal class OpenListAction(
    private val vm: UserProfileViewModel,
    private val l: ProfileListCard,
) : () -> Unit {
    override fun invoke() {
        vm.openList(l)
    }
}
