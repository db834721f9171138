/*
 * Supplies a single lazy-list item that draws ContinueRow from the view model's continueItems,
 * read each time the body runs, together with the onMovie callback. It has no index, so only the
 * scope's change flags decide whether the body is skipped.
 */
package co.lorrenor.app.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import co.lorrenor.app.ui.HomeViewModel

class HomeScreenContinueItem(private val vm: HomeViewModel, private val onMovie: (String) -> Unit) : Function3<LazyItemScope, Composer, Int, Unit>  {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // When (changed and 17) is 16, bit 0 is clear and the scope is flagged unchanged; only
        // then, with skipping on, is the earlier output kept.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1452662881,
                    changed,
                    -1,
                    "co.lorrenor.app.feature.home.HomeScreen.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:108)"
                )
            }
            ContinueRow(vm.continueItems, onMovie, composer, 0 )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
