/*
 * Serializable record whose defaulted fields let decoding succeed when keys are absent.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class InterestItem(
    val id: Int = 0,
    val name: String = "",
    val type: String = "",
    val image_url: String? = null
)
