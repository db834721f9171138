/*
 * Immutable privacy options whose defaults leave everything visible, open, public and allowed.
 */
package co.lorrenor.app.feature.direct

data class DirectPrivacy(
    val showOnline: Boolean = true,
    val onlineVisibility: String = "everyone",
    val dmPolicy: String = "open",
    val visibility: String = "public",
    val showFollowLists: Boolean = true,
    val allowReactions: Boolean = true
)
