package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** Request body for revoking the device with [device_id]. */
@Serializable
data class DeviceRevokeRequest(val device_id: Int)
