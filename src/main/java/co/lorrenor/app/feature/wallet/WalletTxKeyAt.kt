package co.lorrenor.app.feature.wallet

import co.lorrenor.app.data.WalletTx

/**
 * LazyColumn item key provider for the transaction ledger: maps an index to
 * the key of the transaction at that index.
 */
internal class WalletTxKeyAt(
    private val key: (WalletTx) -> Any?,
    private val items: List<WalletTx>,
) : (Int) -> Any? {
    /**
     * LazyColumn rejects duplicate keys, so keys must be unique; out-of-range i throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
