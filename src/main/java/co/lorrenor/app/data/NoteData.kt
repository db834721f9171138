/*
 * Serializable note payload whose fields all have defaults, so absent keys still decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NoteData(val note: String = "", val max: Int = 320, val length: Int = 0)
