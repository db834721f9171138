package co.lorrenor.app.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.WithdrawalRow

/** Item content for one withdrawal row, shown inside a [GlassRow]. */
internal class WalletWithdrawalItemContent(
    private val items: List<WithdrawalRow>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Reads the row when composed, so i must lie within items.indices, else this throws.
        val row = items[i]
        GlassRow(content = WithdrawalRowContent(row))
    }
}
