package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────────
// DTO
// ─────────────────────────────────────────────────────────────────────────────

@Serializable data class WpRequestsData(
    val items: List<UserCardDto> = emptyList(),
    val count: Int               = 0,
)
