/*
 * Wraps each wallet API call in safeCall, so callers get an ApiResult instead of the raw response.
 */
package co.lorrenor.app.data

class WalletRepository(private val api: LorreNorApi) {
    suspend fun summary(): ApiResult<WalletData> = safeCall { api.wallet() }
    /**
     * The amount goes into WithdrawRequest as text, unparsed here.
     */
    suspend fun withdraw(amountToman: String): ApiResult<EmptyData> =
        safeCall { api.walletWithdraw(WithdrawRequest(amountToman)) }

    suspend fun savePayoutProfile(card: String, iban: String, holder: String): ApiResult<EmptyData> =
        safeCall { api.walletPayoutProfile(PayoutProfileRequest(card, iban, holder)) }
}
