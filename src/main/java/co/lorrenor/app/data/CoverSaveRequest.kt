/*
 * Serializable request body carrying cropped cover data as one required string.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoverSaveRequest(val cropped_cover_data: String)
