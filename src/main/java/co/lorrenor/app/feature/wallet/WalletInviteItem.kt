package co.lorrenor.app.feature.wallet

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.WalletData

/**
 * Lazy-list item; ctx is handed to InviteCard unchanged.
 */
@Composable
internal fun LazyItemScope.WalletInviteItem(
    data: WalletData,
    ctx: Context,
) {
    InviteCard(data, ctx)
}
