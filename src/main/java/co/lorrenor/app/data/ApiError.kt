/*
 * Serializable error payload holding a code string and optional raw JSON fields; both default when
 * their keys are absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ApiError(val code: String = "", val fields: JsonElement? = null)
