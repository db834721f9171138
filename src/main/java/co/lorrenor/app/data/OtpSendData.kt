package co.lorrenor.app.data

import kotlinx.serialization.Serializable

/** OTP send response data. */
@Serializable
data class OtpSendData(
    val phone_mask: String = "",
    val cooldown: Int? = null
)
