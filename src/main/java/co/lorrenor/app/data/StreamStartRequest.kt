/*
 * Groups optional asset, episode and device fields into one serializable value.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so callers can set any subset.
 */
@Serializable
data class StreamStartRequest(
    val asset_id: Int? = null,
    val slug: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val device_uuid: String? = null,
    val version: String? = null,
)
