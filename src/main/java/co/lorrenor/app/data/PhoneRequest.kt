/*
 * Serializable wrapper of one phone string; it has no default, so decoding requires it.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRequest(val phone: String)
