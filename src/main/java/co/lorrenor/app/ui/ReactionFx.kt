package co.lorrenor.app.ui

// One floating reaction, placed horizontally by insetX.
data class ReactionFx(val key: Long, val emoji: String, val avatar: String, val name: String, val insetX: Float)
