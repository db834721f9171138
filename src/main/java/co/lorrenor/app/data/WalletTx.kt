/*
 * A serializable wallet transaction record; every field has a default, so missing keys still
 * decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WalletTx(
    val id: Int = 0,
    val amount_toman: Int = 0,
    val direction: String = "",
    val kind: String = "",
    val description: String = "",
    val created_at: String = "",
)
