/*
 * Calls loadOlder once an emitted index reaches messages.size - 3; with 50 messages this fires
 * from 47.
 */
package co.lorrenor.app.feature.direct

import kotlinx.coroutines.flow.FlowCollector

internal class ChatOlderCollector(
    private val vm: ChatViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value >= vm.messages.size - 3) vm.loadOlder()
    }
}
