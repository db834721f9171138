/*
 * Supplies a single lazy-list item that draws Spotlight from the list fixed at construction,
 * passing onMovie on. New spotlight data therefore needs a new instance.
 */
package co.lorrenor.app.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import co.lorrenor.app.data.MovieCard

class HomeScreenSpotlightItem(private val spotlight: List<MovieCard>, private val onMovie: (String) -> Unit) : Function3<LazyItemScope, Composer, Int, Unit>  {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // For example, changed = 16 while skipping jumps to the group end, while changed = 17 or 0
        // runs Spotlight.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -424501194,
                    changed,
                    -1,
                    "co.lorrenor.app.feature.home.HomeScreen.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:107)"
                )
            }
            Spotlight(spotlight, onMovie, composer, 0 )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The earlier Spotlight output stays in the composition untouched.
            composer.skipToGroupEnd()
        }
    }
}
