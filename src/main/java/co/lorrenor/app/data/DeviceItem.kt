package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** Device list item; [current] marks the device this app runs on. */
@Serializable
data class DeviceItem(
    val id: Int = 0,
    val platform: String = "",
    val device_name: String = "",
    val os_version: String = "",
    val app_version: String = "",
    val last_ip: String = "",
    val last_seen_at: String = "",
    val current: Boolean = false,
)
