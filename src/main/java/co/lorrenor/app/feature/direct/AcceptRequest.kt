/*
 * Invoking it passes the captured thread to the view model's acceptRequest.
 */
package co.lorrenor.app.feature.direct

import co.lorrenor.app.data.DirectThread

internal class AcceptRequest(private val vm: ThreadListViewModel, private val thread: DirectThread) : () -> Unit {
    override fun invoke() = vm.acceptRequest(thread)
}
