package co.lorrenor.app.feature.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import co.lorrenor.app.data.WalletData

@Composable
internal fun LazyItemScope.WalletRewardItem(
    data: WalletData,
) {
    // Only the referral part of the wallet data reaches this card.
    RewardTiersCard(data.referral)
}
