/*
 * Describes one subscription plan, with its display text, length in days and prices, as a value
 * kotlinx can serialize.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits fields and fills in empty,
 * false or zero.
 */
@Serializable
data class SubscriptionPlan(
    val plan_key: String = "",
    val title: String = "",
    val subtitle: String = "",
    val badge: String = "",
    val label: String = "",
    val is_featured: Boolean = false,
    val plan_days: Int = 0,
    val base_price_toman: Int = 0,
    val original_price_toman: Int = 0,
)
