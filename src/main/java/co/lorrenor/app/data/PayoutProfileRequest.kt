/*
 * Holds card number, IBAN and holder name, serialized under these snake_case keys.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PayoutProfileRequest(
    val card_number: String,
    val iban: String,
    val holder_name: String,
)
