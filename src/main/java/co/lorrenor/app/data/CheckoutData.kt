/*
 * Serializable checkout details; any field absent from the input takes its default instead of
 * failing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutData(
    val redirect_url: String = "",
    val public_ref: String = "",
    val plan_key: String = "",
)
