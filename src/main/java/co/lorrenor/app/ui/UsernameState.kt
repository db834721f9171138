/*
 * Holds a username check's progress, its result and a message.
 */
package co.lorrenor.app.ui

data class UsernameState(
    val checking: Boolean,
    val ok: Boolean,
    val message: String
)
