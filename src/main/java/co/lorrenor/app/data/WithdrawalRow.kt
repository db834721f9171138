/*
 * Serializable withdrawal record; defaults let missing JSON keys decode as zero or empty text.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawalRow(
    val id: Int = 0,
    val amount_toman: Int = 0,
    val status: String = "",
    val tracking_code: String = "",
    val created_at: String = "",
)
