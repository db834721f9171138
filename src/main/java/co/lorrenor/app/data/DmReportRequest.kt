/*
 * Serializable payload that reports one message by id; the description defaults to empty.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DmReportRequest(val message_id: Int, val reason: String, val description: String = "")
