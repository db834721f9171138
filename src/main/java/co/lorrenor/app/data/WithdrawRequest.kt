/*
 * Serializable request body holding one withdrawal amount as a string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WithdrawRequest(val amount_toman: String)
