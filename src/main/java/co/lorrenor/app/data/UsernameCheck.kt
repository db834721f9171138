package co.lorrenor.app.data

import kotlinx.serialization.Serializable

// Result of a username lookup: whether the name is valid and whether it is still available.

@Serializable
data class UsernameCheck(
    val username: String = "",
    val valid: Boolean = false,
    val available: Boolean = false,
)
