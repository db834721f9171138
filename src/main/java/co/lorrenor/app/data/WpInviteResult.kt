/*
 * Serializable outcome of inviting one user; the defaults let JSON with missing keys still decode.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpInviteResult(
    val user_id: Int = 0,
    val username: String = "",
    val ok: Boolean = false,
    val status: String = "",
    val has_stream: Boolean = true,
    val busy: Boolean = false,
    val display_name: String = "",
)
