/*
 * Serializable health-check result whose ok flag decodes as false when absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HealthData(
    val ok: Boolean = false,
)
