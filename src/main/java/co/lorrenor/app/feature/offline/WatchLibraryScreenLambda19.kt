/*
 * Wraps the library grid builder as a function object that can be handed to a lazy grid as its
 * content.
 */
package co.lorrenor.app.feature.offline

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

/**
 * Arguments are captured once at construction, so changed screen state needs a new instance.
 */
internal class WatchLibraryScreenLambda19(
    private val t: SavedTitle?,
    private val list: List<ShelfEntry>,
    private val onBack: () -> Unit,
    private val online: String?,
    private val onManage: () -> Unit,
    private val onPlay: (String) -> Unit,
    private val seriesDelegate: MutableState<String>,
) : (LazyGridScope) -> Unit {

    // Fills the library grid with the captured screen state.
    override fun invoke(scope: LazyGridScope) {
        // The grid scope is passed last, after the seven captured values.
        watchLibraryGrid(t, list, onBack, online, onManage, onPlay, seriesDelegate, scope)
    }
}
