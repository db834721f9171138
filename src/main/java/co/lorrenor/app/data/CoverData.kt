/*
 * Serializable holder for one cover URL, which defaults when absent from input.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoverData(val cover_url: String = "")
