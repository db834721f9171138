/*
 * Serializable response metadata with an optional server time string and optional Pagination, each
 * null when its key is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApiMeta(val server_time: String? = null, val pagination: Pagination? = null)
