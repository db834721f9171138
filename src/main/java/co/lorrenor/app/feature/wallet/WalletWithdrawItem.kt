package co.lorrenor.app.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import co.lorrenor.app.data.WalletData

@Composable
internal fun LazyItemScope.WalletWithdrawItem(
    data: WalletData,
    withdrawOpen: MutableState<Boolean>,
) {
    // Keyed on withdrawOpen, so the same lambda is reused across recompositions until a different
    // state object is passed.
    val onWithdraw = remember(withdrawOpen) { { withdrawOpen.value = true } }
    WithdrawEntry(data, onWithdraw)
}
