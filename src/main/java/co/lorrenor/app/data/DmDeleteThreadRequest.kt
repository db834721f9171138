/*
 * Serializable request naming a thread_id, with a scope that defaults to "self" when the caller
 * omits it.
 */
package co.lorrenor.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DmDeleteThreadRequest(val thread_id: Int, val scope: String = "self")
