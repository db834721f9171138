/*
 * Login payload pairing credentials with a device UUID; name and version fields default to null.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val identifier: String,
    val password: String,
    val device_uuid: String,
    val device_name: String? = null,
    val os_version: String? = null,
    val app_version: String? = null,
)
