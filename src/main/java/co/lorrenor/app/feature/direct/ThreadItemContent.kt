/*
 * Lazy-list item content for the thread list: takes the thread at the given index and renders a
 * row with open, sheet, accept and decline handlers. Each handler is remembered, keyed on the
 * values it captures, so recompositions reuse it until those values change.
 */
package co.lorrenor.app.feature.direct

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import co.lorrenor.app.data.DirectThread

class ThreadItemContent(
    private val items: List<DirectThread>,
    private val vm: ThreadListViewModel,
    private val onOpen: (Int, Int, String) -> Unit,
    private val sheetFor: MutableState<DirectThread?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index]
        // Read on every recomposition; true only while the view model's tab is Requests.
        val isRequest = vm.tab == ThreadListViewModel.Tab.Requests
        val onOpenThread = remember(onOpen, thread) { OpenThread(onOpen, thread) }
        val onShowSheet = remember(thread) { ShowSheet(thread, sheetFor) }
        val onAccept = remember(vm, thread) { AcceptRequest(vm, thread) }
        val onDecline = remember(vm, thread) { DeclineRequest(vm, thread) }
        ThreadRow(thread, isRequest, onOpenThread, onShowSheet, onAccept, onDecline)
    }
}
