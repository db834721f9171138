/*
 * Function object that, when invoked, starts a reply to its stored message through the view model.
 */
package co.lorrenor.app.feature.direct

import co.lorrenor.app.data.DirectMessage

// Start-reply action.
internal class StartReplyAction(
    private val vm: ChatViewModel,
    private val message: DirectMessage,
) : () -> Unit {
    override fun invoke() {
        vm.startReply(message)
    }
}
