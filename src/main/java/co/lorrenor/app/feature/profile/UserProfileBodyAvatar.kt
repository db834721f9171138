package co.lorrenor.app.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.dp

import co.lorrenor.app.data.ProfileDto

internal class UserProfileBodyAvatar(
    private val p: ProfileDto,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // When the low two bits equal 2 and the composer is skipping, the previous output is
        // reused. Returning here also bypasses traceEventStart, so trace calls stay paired.
        if (i and 0x3 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1723104086,i,-1,"co.lorrenor.app.feature.profile.UserProfileBody.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UserProfileScreen.kt:229)")
        }
        val avatar: @Composable () -> Unit = { ProfileAvatar(avatarUrl = p.avatar_url, size = 80.dp) }
        // A composable lambda is a (Composer, Int) -> Unit at runtime; run it in this composer.
        @Suppress("UNCHECKED_CAST")
        val avatarCall = avatar as (Composer, Int) -> Unit
        // The avatar here is 80 dp, larger than the 44 dp list rows.
        avatarCall(composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
