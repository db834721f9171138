/*
 * Serializable pairing of subscription plans with payment metadata; both fields take defaults when
 * absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlansData(
    val plans: List<SubscriptionPlan> = emptyList(),
    val payment: PaymentMeta = PaymentMeta(),
)
