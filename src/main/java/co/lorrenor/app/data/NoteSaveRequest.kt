/*
 * Serializable request body pairing a movie id with the note text to save.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteSaveRequest(
    val movie_id: Int,
    val note: String,
)
