package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * The balances part of [WalletData]; no caller reads a field of it yet.
 */
@Serializable
class WalletBalances
