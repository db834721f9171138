/*
 * Serializable request body that carries only a user id.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DmUserRequest(val user_id: Int)
