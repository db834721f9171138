/*
 * Serializable withdrawal limits in toman; any missing field decodes as zero, false or an empty
 * string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawLimits(
    val min_toman: Int = 0,
    val max_toman: Int = 0,
    val can_withdraw: Boolean = false,
    val blocked_reason: String = ""
)
