/*
 * Renders one rail of a lazy list by index. It records whether the scope and index changed and
 * skips the body when both are unchanged and the composer is skipping. Otherwise it draws a
 * MovieRow from the rail's title and items, with the shared onMovie callback. An index outside
 * items throws.
 */
package co.lorrenor.app.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import co.lorrenor.app.data.Rail
import co.lorrenor.app.designsystem.MovieRow

class HomeRailItemContent(private val items: List<Rail>, private val onMovie: (String) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit>  {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var changed = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record which arguments changed so an unchanged rail can be skipped.
        if ((changed and 6) == 0) {
            // Scope uses 4 for changed and 2 for same; index uses the next slot, with 32 for
            // changed and 16 for same.
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // The masked value must equal exactly 146, so a set bit 0 or any changed argument forces
        // the MovieRow to be drawn.
        if ((changed and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val rail = items[index]
            composer.startReplaceGroup(-108400618)
            // onMovie passes straight through here, with no remembered handler.
            MovieRow(rail.title, rail.items, onMovie, composer, 0 )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
