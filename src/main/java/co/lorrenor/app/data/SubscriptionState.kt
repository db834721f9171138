/*
 * Immutable snapshot of subscription access flags, tier and expiry, encoded and decoded through
 * kotlinx.serialization.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Keys match the property names, and keys absent from the input decode to the defaults below.
 */
@Serializable
data class SubscriptionState(
    val has_stream: Boolean = false,
    val has_download: Boolean = false,
    val is_vip: Boolean = false,
    val tier: String = "none",
    val tier_label: String = "",
    val expires_at: String? = null,
    val days_remaining: Int = 0,
    val unlimited: Boolean = false,
    val subscription_path: String = "/subscription",
)
