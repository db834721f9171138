/*
 * Click handler that toggles a list's like. A signed-out session is sent to onLogin instead, and
 * only a logged-in one reaches vm.toggleListLike with the card's id.
 */
package co.lorrenor.app.feature.profile

import co.lorrenor.app.data.ProfileListCard
import co.lorrenor.app.ui.SessionViewModel

/** پسندیدن/ردّ پسندیدنِ لیست. */
internal class ToggleListLikeAction(
    private val session: SessionViewModel,
    private val onLogin: () -> Unit,
    private val vm: UserProfileViewModel,
    private val l: ProfileListCard,
) : () -> Unit {
    override fun invoke() {
        if (!session.isLoggedIn()) onLogin() else vm.toggleListLike(l.id)
    }
}
