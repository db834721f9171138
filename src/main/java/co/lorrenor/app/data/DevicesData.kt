/*
 * Serializable device list that decodes to an empty list when the devices field is absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DevicesData(val devices: List<DeviceItem> = emptyList())
