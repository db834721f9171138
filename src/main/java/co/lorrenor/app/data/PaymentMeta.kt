/*
 * Serializable payment settings: two feature flags that stay off unless sent, plus card number and
 * holder text.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMeta(
    val gateway_enabled: Boolean = false,
    val receipt_enabled: Boolean = false,
    val card_number: String = "",
    val card_holder: String = "",
)
