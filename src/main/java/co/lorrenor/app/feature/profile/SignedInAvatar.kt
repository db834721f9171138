package co.lorrenor.app.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import co.lorrenor.app.data.ProfileDto

private class SignedInAvatar(
    private val profile: ProfileDto,
    private val avatarPickerOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Gender is null when privacy is null; a tap only sets the picker flag to true.
        ProfileAvatar(
            profile.avatar_url,
            profile.privacy?.gender,
            80.dp,
            remember(avatarPickerOpen) {
                { avatarPickerOpen.value = true }
            },
        )
    }
}
