/*
 * Immutable value holding a pause request's sender id, name, avatar and reason, compared by value.
 */
package co.lorrenor.app.ui

data class PauseRequest(val fromId: Int, val name: String, val avatar: String, val reason: String)
