package co.lorrenor.app.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.WalletTx

/** Item content for one transaction row, shown inside a [GlassRow]. */
internal class WalletTxItemContent(
    private val items: List<WalletTx>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Reads the row when composed, so i must lie within items.indices.
        val tx = items[i]
        GlassRow(content = WalletTxRowContent(tx))
    }
}
