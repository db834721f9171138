/*
 * Serializable payload carrying only the integer id of a request.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestAckRequest(val request_id: Int)
