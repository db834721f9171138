/*
 * Serializable request body naming a plan key; gift_to defaults to null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(val plan_key: String, val gift_to: String? = null)
