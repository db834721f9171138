package co.lorrenor.app.feature.wallet

import co.lorrenor.app.data.WithdrawalRow

/**
 * LazyColumn item key provider for the withdrawal ledger: maps an index to
 * the key of the withdrawal at that index.
 */
internal class WalletWithdrawalKeyAt(
    private val key: (WithdrawalRow) -> Any?,
    private val items: List<WithdrawalRow>,
) : (Int) -> Any? {
    /**
     * LazyColumn rejects duplicate keys, so keys must be unique; out-of-range i throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
