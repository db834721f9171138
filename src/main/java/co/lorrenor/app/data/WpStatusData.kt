/*
 * Serializable wrapper for one status string; a missing status field decodes to the default.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable data class WpStatusData(val status: String = "")
