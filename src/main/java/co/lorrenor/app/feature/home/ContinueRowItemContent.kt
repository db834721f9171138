/*
 * Renders one entry of a lazy "continue" row. It folds the scope and index change checks into the
 * flags and skips the body when nothing changed and the composer is skipping. Otherwise it takes
 * the item at that index, reuses or rebuilds a click handler bound to the item's slug, and draws a
 * ContinueCard. An index outside items throws.
 */
package co.lorrenor.app.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import co.lorrenor.app.data.ContinueItem

class ContinueRowItemContent(private val items: List<ContinueItem>, private val onMovie: (String) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit>  {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var changed = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Record which arguments changed so an unchanged item can be skipped.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            changed = changed or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal exactly 146 (bit 0 clear, scope and
        // index both flagged unchanged). For example, changed = 146 with skipping on reaches
        // skipToGroupEnd.
        if ((changed and 147) != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val item = items[index]
            composer.startReplaceGroup(-168051769)
            composer.startReplaceGroup(964410889)
            // Reuse the remembered click handler unless its inputs changed.
            val invalid = composer.changed(onMovie) or composer.changed(item)
            val remembered = composer.rememberedValue()
            val onClick: () -> Unit
            if (!invalid && remembered !== Composer.Empty) {
                @Suppress("UNCHECKED_CAST")
                onClick = remembered as () -> Unit
            } else {
                // The handler captures this item, so it must be rebuilt whenever the item changes.
                val value = { onMovie(item.slug) }
                composer.updateRememberedValue(value)
                onClick = value
            }
            composer.endReplaceGroup()
            // Passing 0 marks no argument as known-unchanged, so ContinueCard compares its
            // arguments itself.
            ContinueCard(item, onClick, composer, 0 )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
