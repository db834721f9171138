/*
 * Wraps one SubscriptionState, using a default-constructed one when the field is missing.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionData(
    val subscription: SubscriptionState = SubscriptionState(),
)
