/*
 * Lazy-list item that draws the archive drawer row from the view model's archived count and open
 * flag.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ArchiveDrawerItem(private val vm: ThreadListViewModel) : @Composable LazyItemScope.() -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(scope: LazyItemScope) {
        val archivedCount = vm.archivedCount
        val archiveOpen = vm.archiveOpen
        // Reads archiveOpen when invoked, not when remembered, so the cached lambda always flips
        // the current value.
        val onToggle: () -> Unit = remember(vm) { { vm.toggleArchive(!vm.archiveOpen) } }
        ArchiveDrawerRow(archivedCount, archiveOpen, onToggle)
    }
}
