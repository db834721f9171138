/*
 * Serializable snapshot of referral counts, toman reward total and per-key reward percents.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing JSON fields decode as zero or empty.
 */
@Serializable
data class ReferralStats(
    val invited_count: Int = 0,
    val successful_purchases: Int = 0,
    val total_reward_toman: Int = 0,
    val reward_percents: Map<String, Int> = emptyMap(),
)
