/*
 * Wraps one user_id for serialization; it has no default, so decoding fails if the key is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserIdRequest(val user_id: Int)
