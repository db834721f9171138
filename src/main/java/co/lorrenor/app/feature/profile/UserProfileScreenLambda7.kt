package co.lorrenor.app.feature.profile

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.ui.SessionViewModel

class UserProfileScreenLambda7(
    private val dto: ProfileDto,
    private val profileModel: UserProfileViewModel,
    private val sessionModel: SessionViewModel,
    private val onFollowers: () -> Unit,
    private val onFollowing: () -> Unit,
    private val onBlock: () -> Unit,
    private val itemContent: @Composable () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * The LazyColumn scope arrives as the receiver and is handed over last. The other captured
     * values keep the order userProfileScreenLazy declares.
     */
    override fun invoke(LazyColumn: LazyListScope) = userProfileScreenLazy(dto, profileModel, sessionModel,
        onFollowers,
        onFollowing,
        onBlock,
        itemContent,LazyColumn)
}
