/*
 * Body that RefreshApi posts to auth refresh: the refresh token plus device UUID.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refresh_token: String,
    val device_uuid: String,
)
