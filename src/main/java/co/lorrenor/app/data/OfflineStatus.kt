/*
 * Decodes an allowed flag, entitled_until and message; missing keys become false, zero or empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OfflineStatus(
    @SerialName("allowed") val allowed: Boolean = false,
    @SerialName("entitled_until") val entitled_until: Long = 0L,
    @SerialName("message") val message: String = "",
)
