/*
 * Turns each emitted index into a view-model call: 0 reports the bottom reached, any other value
 * clears at-bottom.
 */
package co.lorrenor.app.feature.direct

import kotlinx.coroutines.flow.FlowCollector

internal class ChatBottomCollector(
    private val vm: ChatViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value == 0) vm.onBottomReached() else vm.setAtBottom(false)
    }
}
