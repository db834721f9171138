/*
 * Turns a per-item span lambda into an index-based grid span function by looking up the item at
 * that index.
 */
package co.lorrenor.app.feature.detail

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span for the item at [i]. */
private class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * with(scope) supplies the grid scope as receiver, which the extension lambda span needs to be
     * called.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = with(scope) { span(items[i]) }
}
