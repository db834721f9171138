/*
 * Holds the decoded wallet response; every field has a default, so kotlinx.serialization fills any
 * absent key with an empty value instead of failing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletData(
    val wallet: WalletBalances = WalletBalances(),
    val invite_url: String = "",
    val referral: ReferralStats = ReferralStats(),
    val withdraw: WithdrawLimits = WithdrawLimits(),
    val payout_profile: PayoutProfile = PayoutProfile(),
    val transactions: List<WalletTx> = emptyList(),
    val withdrawals: List<WithdrawalRow> = emptyList()
)
