package co.lorrenor.app.feature.profile

import androidx.compose.runtime.MutableState

import co.lorrenor.app.data.UserCardDto

// Closes the follow sheet, then opens the tapped user's profile.
internal class UserCardClick(private val onUser: (String) -> Unit, private val u: UserCardDto, private val followSheet: MutableState<String?>) : Function0<Unit> {
    /**
     * The sheet state is cleared before navigating, so the sheet is not still open over the new
     * profile.
     */
    override fun invoke() { followSheet.value = null; onUser(u.username) }
}
