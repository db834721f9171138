/*
 * Serializable request body with the enabled flag and a code that defaults to empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorToggleRequest(val enabled: Boolean, val code: String = "")
