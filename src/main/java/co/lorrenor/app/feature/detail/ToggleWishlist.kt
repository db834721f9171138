package co.lorrenor.app.feature.detail

import androidx.compose.runtime.MutableState
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.designsystem.WishlistController

/**
 * Toggles the wishlist state of [movie] through the [WishlistController]. [toggle] returns the
 * server state, or null when it is unknown: then the optimistic flip and the optimistic count
 * are reverted. Otherwise, when the server state differs from the optimistic one, it is
 * committed and the count goes back to [prevCount]. Always leaves the heart interactive.
 */
internal suspend fun toggleWishlist(
    controller: WishlistController,
    movie: MovieDetail,
    prevIn: Boolean,
    prevCount: Int,
    inList: MutableState<Boolean>,
    count: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    // Example: prevIn false, prevCount 10, optimistic true/11. A null or false reply restores
    // false/10; a true reply leaves true/11.
    val authoritative = controller.toggle(movie.id)
    if (authoritative == null) {
        // Unknown server state: revert our optimistic flip AND the optimistic count.
        inList.value = prevIn
        count.value = prevCount
    } else if (authoritative != inList.value) {
        // Our optimistic flip was wrong → commit server state and reset the count to the
        // previous count.
        inList.value = authoritative
        count.value = prevCount
    }
    // Reset on every path that returns normally, including when nothing changed.
    busy.value = false
}
