/*
 * Serializable password-change payload; all three fields lack defaults, so each is required.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val current_password: String,
    val new_password: String,
    val new_password_confirm: String,
)
