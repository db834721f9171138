package co.lorrenor.app.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.WalletData

/**
 * Lazy-list item; the LazyItemScope receiver means it can only be called inside a lazy list item.
 */
@Composable
internal fun LazyItemScope.WalletBalanceItem(
    data: WalletData,
) {
    BalanceCard(data)
}
