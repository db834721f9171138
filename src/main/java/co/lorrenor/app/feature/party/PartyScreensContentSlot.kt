/*
 * Captures twelve values at construction and passes them unchanged to partyScreensContent whenever
 * the object is invoked, so that composable call can be held and run later as one object.
 */
package co.lorrenor.app.feature.party

import androidx.compose.runtime.Composable
import co.lorrenor.app.data.MovieDetail
import co.lorrenor.app.ui.VMFactory

private class PartyScreensContentSlot(private val factory: VMFactory, private val detail: MovieDetail, private val index: Int, private val size: Int, private val title: String, private val subtitle: String, private val onSelect: Function1<*, *>, private val onClose: Function0<*>, private val slot: Function2<*, *, *>, private val onConfirm: Function0<*>, private val styleFlags: Int, private val extraFlags: Int) {
    /**
     * Being composable, invoke can only be called from inside another composable.
     */
    @Composable
    operator fun invoke() {
        // Arguments go by position, so their order must match partyScreensContent's parameters.
        partyScreensContent(factory, detail, index, size, title, subtitle, onSelect, onClose, slot, onConfirm, styleFlags, extraFlags)
    }
}
