/*
 * Serializable payload carrying a required room_id and an optional mode, null by default.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WpLeaveRequest(val room_id: Int, val mode: String? = null)
