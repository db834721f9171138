/*
 * Renders the profile's online status and action row as one lazy-list item. It passes p, session,
 * vm and the message and login callbacks straight to ActionRow, with fixed vertical gaps around
 * it.
 */
package co.lorrenor.app.feature.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import co.lorrenor.app.data.ProfileDto
import co.lorrenor.app.ui.SessionViewModel

/** وضعیت آنلاین + ردیف دکمه‌های عمل. */
internal class ProfileActionsItem(
    private val p: ProfileDto,
    private val session: SessionViewModel,
    private val vm: UserProfileViewModel,
    private val onMessage: (Int, String) -> Unit,
    private val onLogin: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The 8dp spacer and online line appear only when the profile both exposes its status and
        // is online. Otherwise the 16dp gap comes directly before the action row.
        if (p.online.visible && p.online.is_online) {
            Spacer(Modifier.height(8.dp))
            OnlineLine()
        }
        Spacer(Modifier.height(16.dp))
        ActionRow(p, session, vm, onMessage, onLogin)
        Spacer(Modifier.height(20.dp))
    }

}
