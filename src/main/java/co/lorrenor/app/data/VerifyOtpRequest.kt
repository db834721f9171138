/*
 * Serializable request body pairing a phone number with its one-time code.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable data class VerifyOtpRequest(val phone: String, val code: String)
