/*
 * Holds a username and display name, plus a sentInvite flag that defaults to true.
 */
package co.lorrenor.app.ui

data class GiftOffer(
    val username: String,
    val displayName: String,
    val sentInvite: Boolean = true,
)
