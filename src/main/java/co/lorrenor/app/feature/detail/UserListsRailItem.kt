package co.lorrenor.app.feature.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import co.lorrenor.app.data.MovieUserList
import kotlin.math.min

class UserListsRailItem(
    private val items: List<MovieUserList>,
    private val onOpenList: (MovieUserList) -> Unit,
    private val onUser: (String) -> Unit,
    private val onLike: (Int) -> Unit
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {

    override fun invoke(scope: LazyItemScope, itemIndex: Int, composerOrNull: Composer?, changed: Int) {
        val composer = composerOrNull!!
        // Skip the item when neither the scope nor the index changed.
        var dirty = changed
        // Bit 2 means the scope changed, bit 1 means it did not; the composer is asked only when
        // the caller left both unset.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // Same for itemIndex: bit 32 means changed, bit 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(itemIndex)) 32 else 16)
        }
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val list = this.items[itemIndex]
            // Indices above 6 all pass 6, e.g. index 9 → 6.
            Reveal(min(itemIndex, 6), null, composableLambda(composer,
                    -324601053, true) { itemComposer: Composer,
                    itemChanged: Int ->
                if ((itemChanged and 3) == 2 && itemComposer.skipping) {
                    // The inner card is skipped when its flags mark it unchanged and the composer
                    // is skipping.
                    itemComposer.skipToGroupEnd()
                } else {
                    UserListCard(list, this.onOpenList, this.onUser, this.onLike, itemComposer, 8)
                }}, composer, 384, 2)
        }
    }
}
