/*
 * Serializable request body built around a required slug.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * All other fields default to null and may be omitted.
 */
@Serializable
data class WpCreateRequest(
    val slug: String,
    val season: Int? = null,
    val episode: Int? = null,
    val asset_id: Int? = null,
    val device_uuid: String? = null,
    val version: String? = null,
)
