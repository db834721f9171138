package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * The balances part of [WalletData]; absent keys decode as zero.
 */
@Serializable
data class WalletBalances(
    val balance_toman: Int = 0,
    val pending_toman: Int = 0,
)
