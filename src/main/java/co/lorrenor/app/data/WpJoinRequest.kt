package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// ---------- Requests ----------
@Serializable
data class WpJoinRequest(val code: String? = null, val room_id: Int? = null)
