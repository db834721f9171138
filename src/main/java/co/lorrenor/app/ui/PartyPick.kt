package co.lorrenor.app.ui

/**
 * One friend listed for a party; data class, so equality is by value.
 */
data class PartyPick(
    val id: Int,
    val name: String,
    val username: String,
    val avatar: String,
    /** Whether the friend has a stream set up. */
    val hasStream: Boolean,
)
