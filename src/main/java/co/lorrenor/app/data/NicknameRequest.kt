/*
 * Serializable body with a single required display_name string and no default.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable data class NicknameRequest(val display_name: String)
