package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/**
 * Latest available app version. [force] marks the update as required.
 */
@Serializable
data class LatestVersion(
    val code: Int = 1,
    val name: String = "1.0.0",
    val url: String = "",
    val force: Boolean = false,
    val notes: String = ""
)
