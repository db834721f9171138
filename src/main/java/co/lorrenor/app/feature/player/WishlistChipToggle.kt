package co.lorrenor.app.feature.player

import androidx.compose.runtime.MutableState

import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.designsystem.WishlistController

/**
 * The wishlist chip's toggle over caller-owned state:
 *  - a null result from [WishlistController.toggle] means the commit failed, so
 *    the chip goes back to [next] and [nextCount];
 *  - a committed membership that differs from the chip's is applied, and the
 *    count is set to [nextCount];
 *  - otherwise the chip already shows the committed state.
 * The busy flag is cleared in every case.
 */
internal suspend fun wishlistChipToggle(
    controller: WishlistController, movie: MovieDetail,
    next: Boolean, nextCount: Int, inList: MutableState<Boolean>,
    count: MutableState<Int>, inFlight: MutableState<Boolean>,
) {
    // inList is read only after this call returns, so the comparison below sees any change made to
    // the chip while the commit was pending.
    val committed = controller.toggle(movie.id)
    when {
        committed == null -> { // commit failed: roll back
            inList.value = next
            count.value = nextCount
        }
        committed != inList.value -> { // the committed membership wins
            inList.value = committed
            count.value = nextCount
        }
        // committed == inList: nothing to change.
    }
    // Cleared after inList and count are written, on every branch including the no-change one.
    inFlight.value = false
}
