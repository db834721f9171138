package co.lorrenor.app.feature.wallet

import co.lorrenor.app.data.WithdrawalRow

/** Maps an index to the content type of the withdrawal at that index. */
internal class WalletWithdrawalContentTypeAt(
    private val contentType: (WithdrawalRow) -> Any?,
    private val items: List<WithdrawalRow>,
) : (Int) -> Any? {
    /**
     * Reads items when called; an i outside items.indices throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
