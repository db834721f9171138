package co.lorrenor.app.feature.wallet

import co.lorrenor.app.data.WalletTx

/** Maps an index to the content type of the transaction at that index. */
internal class WalletTxContentTypeAt(
    private val contentType: (WalletTx) -> Any?,
    private val items: List<WalletTx>,
) : (Int) -> Any? {
    /**
     * Reads items when called; an i outside items.indices throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
