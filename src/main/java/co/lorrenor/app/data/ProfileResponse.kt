/*
 * Serializable wrapper holding one profile, defaulting to a default-constructed ProfileDto when
 * absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(val profile: ProfileDto = ProfileDto())
