/*
 * Serializable holder for one user; a missing user key decodes to a default UserDto.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeData(
    val user: UserDto = UserDto()
)
