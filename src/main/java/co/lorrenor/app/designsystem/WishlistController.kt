package co.lorrenor.app.designsystem

/**
 * Wishlist (add-to-watchlist) context shared down the navigation tree.
 *
 *  - [isLoggedIn]  — whether the current user is signed in.
 *  - [toggle]      — toggles the film on the user's watchlist and returns the new
 *    "on my list" state, or null when the toggle failed (callers roll back).
 *  - [onNeedLogin] — raised when a guest needs to log in.
 */
class WishlistController(
    val isLoggedIn: () -> Boolean,
    val toggle: suspend (fimsoonId: Int) -> Boolean?,
    val onNeedLogin: () -> Unit,
)
